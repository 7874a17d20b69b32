/*
 * One device entry of a pick-up configuration, with price strings, button code, items and details.
 */
package application.classlib.Apps.PickUp;

import application.classlib.DeviceDetail;

import java.util.ArrayList;

public class PickUpDevice {
    public String ID;
    public int No;
    public String Name;
    public String DeviceDescription;
    public String Price;
    public String OldPrice;
    public String CurrSymbol;
    public String BtnCode;
    public String Selection;
    public ArrayList<PickUpDeviceItem> Items = new ArrayList<>();
    /**
     * Boxed copy of No, used as the sort key in PickUp.getDevices.
     */
    public Integer no() { return this.No; }

    public ArrayList<DeviceDetail> Details = new ArrayList<>();
}
