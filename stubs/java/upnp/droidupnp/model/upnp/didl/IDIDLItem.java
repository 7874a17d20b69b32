// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves): a media item of a content directory.
package upnp.droidupnp.model.upnp.didl;

public interface IDIDLItem {

    String getTitle();
}
