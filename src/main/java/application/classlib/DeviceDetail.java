/*
 * One numbered name and value pair describing a device.
 */
package application.classlib;

public class DeviceDetail {
    public int No;
    public String Name;
    public String Value;
}
