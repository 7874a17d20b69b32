/*
 * One item of a pick-up device, given as name, type and value.
 */
package application.classlib.Apps.PickUp;

public class PickUpDeviceItem {
    public String DeviceID;
    public int No;
    public String Name;
    public String Type;
    public String Value;
    public boolean IsFile;
    public String Hash;
}
