// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves): the UPnP service, its device list and the devices chosen.
package upnp.droidupnp.controller.upnp;

import android.app.Activity;

import upnp.droidupnp.controller.cling.ServiceListener;
import upnp.droidupnp.model.upnp.IUpnpDevice;

public interface IUpnpServiceController {

    void resume(Activity activity);

    void pause();

    ServiceListener getServiceListener();

    void setSelectedContentDirectory(IUpnpDevice contentDirectory);

    void setSelectedRenderer(IUpnpDevice renderer);
}
