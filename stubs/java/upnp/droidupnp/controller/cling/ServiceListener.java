// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves). No UPnP device can be had here: a search finds nothing, and the device list
// holds only the devices handed to addDevice().
package upnp.droidupnp.controller.cling;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import upnp.droidupnp.model.upnp.IUpnpDevice;

public class ServiceListener {

    private final List<IUpnpDevice> devices = new ArrayList<IUpnpDevice>();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service went away and the devices it knew with it.
            synchronized (devices) {
                devices.clear();
            }
        }
    };

    /** Stand-in only: a device that the search would have found. */
    public void addDevice(IUpnpDevice device) {
        synchronized (devices) {
            devices.add(device);
        }
    }

    /** Searches the network again; nothing answers here. */
    public void refresh() {
    }

    public ArrayList<IUpnpDevice> getFilteredDeviceList(Predicate<IUpnpDevice> filter) {
        ArrayList<IUpnpDevice> filtered = new ArrayList<IUpnpDevice>();
        synchronized (devices) {
            for (IUpnpDevice device : devices) {
                if (filter.test(device)) {
                    filtered.add(device);
                }
            }
        }
        return filtered;
    }

    public ServiceConnection getServiceConnexion() {
        return serviceConnection;
    }
}
