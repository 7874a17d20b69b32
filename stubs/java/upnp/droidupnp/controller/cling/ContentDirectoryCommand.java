// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves). No media server can be had here: browsing finds no items.
package upnp.droidupnp.controller.cling;

import java.util.ArrayList;

import application.classlib.Apps.Yamaha.YamahaMedia;

public class ContentDirectoryCommand {

    /** Browses the container of the selected content directory for the media; nothing is found here. */
    public void browseWithoutUI(String containerId, ArrayList<YamahaMedia> media) {
    }
}
