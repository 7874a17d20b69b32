// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves): the commands sent to the selected renderer.
package upnp.droidupnp.model.upnp;

import upnp.droidupnp.model.upnp.didl.IDIDLItem;

public interface IRendererCommand {

    void updateFull();

    void launchItem(IDIDLItem item);

    void commandStop();

    void commandPlay();

    void commandPause();

    void commandSeek(String relativeTimeTarget);

    void setVolume(int volume);

    void setMute(boolean mute);
}
