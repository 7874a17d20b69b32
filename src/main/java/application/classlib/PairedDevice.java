/*
 * Extends Device with a pairing ID. It adds a copy constructor, a list copy built on that
 * constructor, and a lookup of the current session's paired device ID.
 */
package application.classlib;

import application.helpers.Session;
import application.productmedev.MyApplication;

import java.util.ArrayList;

public class PairedDevice extends Device {
    public String _PairedID;

    public PairedDevice() {
    }

    /**
     * Copies only the fields named here, one by one. String fields end up sharing the same String
     * objects as the source.
     */
    public PairedDevice(PairedDevice pairedDevice) {
        _ID = pairedDevice._ID;
        _Name = pairedDevice._Name;
        _OsID = pairedDevice._OsID;
        _BrandID = pairedDevice._BrandID;
        _Active = pairedDevice._Active;
        _Code = pairedDevice._Code;
        _Description = pairedDevice._Description;
        _Price = pairedDevice._Price;
        _SpotName = pairedDevice._SpotName;
        _PositionNo = pairedDevice._PositionNo;
        isNew = pairedDevice.isNew;
        _PairedID = pairedDevice._PairedID;
    }

    /**
     * Returns an empty list for null input. Otherwise it returns a new list of copies in the same
     * order, so reassigning a field on a copy leaves the source item unchanged.
     */
    public static ArrayList<PairedDevice> cloneListPaired(ArrayList<PairedDevice> pairedDevices){
        ArrayList<PairedDevice> list= new ArrayList<PairedDevice>();
        if (pairedDevices != null){
            list =  new ArrayList<PairedDevice>(pairedDevices.size());
            for (PairedDevice item:pairedDevices){
                list.add(new PairedDevice(item));
            }
            return list;
        }else{
            return list;
        }
    }

    public static String getPairedDeviceID() {
        String pairedDeviceID = null;
        // Any exception from the session lookup is swallowed. Callers therefore get null both when
        // no device is paired and when the lookup fails.
        try {
            PairedDevice pairedDevice = Session.getPairedDevice(MyApplication.getAppCxt());
            if (pairedDevice != null) {
                pairedDeviceID = Session.getPairedDevice(MyApplication.getAppCxt())._ID;
            }
        } catch (Exception e) {
        }
        return pairedDeviceID;
    }
}
