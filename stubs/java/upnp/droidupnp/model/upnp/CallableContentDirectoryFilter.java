// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves): keeps the devices that are content directories (media servers).
package upnp.droidupnp.model.upnp;

import java.util.function.Predicate;

public class CallableContentDirectoryFilter implements Predicate<IUpnpDevice> {

    @Override
    public boolean test(IUpnpDevice device) {
        return device.asService("ContentDirectory");
    }
}
