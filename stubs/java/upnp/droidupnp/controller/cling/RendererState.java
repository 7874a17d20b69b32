// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves): the state of the selected renderer, which can't be had here.
package upnp.droidupnp.controller.cling;

public class RendererState {
}
