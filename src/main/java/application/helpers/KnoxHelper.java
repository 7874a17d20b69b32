package application.helpers;

import android.content.Context;

/**
 * Samsung Knox calls. The Knox SDK is not part of this build, so the device never holds a Knox
 * licence here and the licence check answers no.
 */
public class KnoxHelper {

    public static boolean hasKnoxLicense() {
        return false;
    }

    /**
     * Does nothing, so the device is not rebooted.
     */
    public static void KnoxReboot(Context context) {
    }
}
