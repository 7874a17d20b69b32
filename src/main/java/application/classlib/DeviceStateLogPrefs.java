/*
 * Holds an on/off switch and a long interval for device state logging.
 */
package application.classlib;

public class DeviceStateLogPrefs {
    public DeviceStateLogPrefs() {}
    public boolean Enabled;
    public long Interval;
}
