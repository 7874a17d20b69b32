// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves): makes the controller and the commands.
package upnp.droidupnp.model.upnp;

import android.content.Context;

import upnp.droidupnp.controller.cling.ContentDirectoryCommand;
import upnp.droidupnp.controller.cling.RendererState;
import upnp.droidupnp.controller.upnp.IUpnpServiceController;

public interface IFactory {

    IUpnpServiceController createUpnpServiceController(Context context);

    ContentDirectoryCommand createContentDirectoryCommand();

    RendererState createRendererState();

    IRendererCommand createRendererCommand(RendererState rendererState);
}
