// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves): keeps the devices that are renderers.
package upnp.droidupnp.model.upnp;

import java.util.function.Predicate;

public class CallableRendererFilter implements Predicate<IUpnpDevice> {

    @Override
    public boolean test(IUpnpDevice device) {
        return device.asService("RenderingControl");
    }
}
