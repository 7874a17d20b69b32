// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves): a media item browsed from a content directory.
package upnp.droidupnp.model.cling.didl;

import upnp.droidupnp.model.upnp.didl.IDIDLItem;

public class ClingDIDLItem implements IDIDLItem {

    private final String title;

    public ClingDIDLItem(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
