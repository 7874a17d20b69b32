package application.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import application.classlib.Device;
import application.classlib.PmUser;
import application.productmedev.MyApplication;
import application.servicehandlers.SaveDeviceComID;

/**
 * Push registration. This build has no push service (no Google Cloud Messaging client), so there
 * is never a registration id to fetch; butler commands still reach the device through the
 * interval status and the local network.
 */
public class GcmHelper {

    /**
     * Asks the device whether Google Play services is installed.
     */
    public static boolean checkGooglePlayServicesAvailable(Context context) {
        // Returns true whenever the package is installed, whatever its version or enabled state.
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The push registration id, "" when the device has none (always, without a push service).
     */
    public static String getRegistrationId(Context context) {
        // Always returns "", so callers see no registration.
        return "";
    }

    /**
     * Would fetch a registration id from the push service; there is none here.
     */
    public static void registerInBackground(Context context) {
    }

    /**
     * Stores the device's push id with the server (SOAP SaveComID).
     */
    public static void sendRegistrationToServer(Context context, String regId) {
        // If either the user or the device is null, the field reads below throw.
        PmUser user = MyApplication.getPmUser();
        Device device = MyApplication.getDevice();
        // Arguments go in the order user name, password, branch, device id, push id.
        new SaveDeviceComID(context).execute(user._UserName, user._Password, user._BranchID, device._ID, regId);
    }
}
