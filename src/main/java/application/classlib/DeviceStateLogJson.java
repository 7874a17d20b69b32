/*
 * Wraps a list of device state logs that starts empty, so callers can append to it directly.
 */
package application.classlib;

import java.util.ArrayList;

public class DeviceStateLogJson {
    public DeviceStateLogJson() {
    }

    public ArrayList<DeviceStateLog> _DeviceStateLogs = new ArrayList<>();
}
