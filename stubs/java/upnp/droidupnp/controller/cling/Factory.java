// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves): makes the stand-in controller and commands.
package upnp.droidupnp.controller.cling;

import android.content.Context;

import upnp.droidupnp.controller.upnp.IUpnpServiceController;
import upnp.droidupnp.model.upnp.IFactory;
import upnp.droidupnp.model.upnp.IRendererCommand;

public class Factory implements IFactory {

    @Override
    public IUpnpServiceController createUpnpServiceController(Context context) {
        return new ServiceController();
    }

    @Override
    public ContentDirectoryCommand createContentDirectoryCommand() {
        return new ContentDirectoryCommand();
    }

    @Override
    public RendererState createRendererState() {
        return new RendererState();
    }

    @Override
    public IRendererCommand createRendererCommand(RendererState rendererState) {
        return new RendererCommand();
    }
}
