// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves): keeps the devices chosen; there is no UPnP service to bind or unbind here.
package upnp.droidupnp.controller.cling;

import android.app.Activity;

import upnp.droidupnp.controller.upnp.IUpnpServiceController;
import upnp.droidupnp.model.upnp.IUpnpDevice;

public class ServiceController implements IUpnpServiceController {

    private final ServiceListener serviceListener = new ServiceListener();
    IUpnpDevice selectedContentDirectory;
    IUpnpDevice selectedRenderer;

    @Override
    public void resume(Activity activity) {
    }

    @Override
    public void pause() {
    }

    @Override
    public ServiceListener getServiceListener() {
        return serviceListener;
    }

    @Override
    public void setSelectedContentDirectory(IUpnpDevice contentDirectory) {
        selectedContentDirectory = contentDirectory;
    }

    @Override
    public void setSelectedRenderer(IUpnpDevice renderer) {
        selectedRenderer = renderer;
    }
}
