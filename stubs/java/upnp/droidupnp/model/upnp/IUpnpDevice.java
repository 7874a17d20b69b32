// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves): a UPnP device found on the network.
package upnp.droidupnp.model.upnp;

public interface IUpnpDevice {

    String getModelName();

    String getSerialNumber();

    String getManufacturer();

    String getFriendlyName();

    String getIp();

    /** Whether the device offers the service, e.g. "ContentDirectory" or "RenderingControl". */
    boolean asService(String service);
}
