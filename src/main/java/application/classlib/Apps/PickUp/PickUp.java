/*
 * Holds the pick-up settings that PickUpHelper.getActivePickUp fills with Gson from an app's raw
 * JSON.
 */
package application.classlib.Apps.PickUp;

import java.util.ArrayList;
import java.util.Collections;

public class PickUp {
    public String CountryID;
    public String BranchID;
    public String Environment;
    public boolean IsPlayer;
    public boolean VideoOnlyMode;
    public String PairMeID;
    public PickUpLogo Logo;
    public ArrayList<PickUpDevice> Devices = new ArrayList<>();

    public ArrayList<PickUpDevice> getDevices() {
        if (Devices != null && Devices.size() > 0) {
            // Sorts the shared list in place by ascending No, so each call reorders Devices
            // itself.
            Collections.sort(Devices, (o1, o2) -> o1.no().compareTo(o2.no()));
        }
        return Devices;
    }
}
