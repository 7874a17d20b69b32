package application.helpers;

import android.content.Context;

/**
 * The tracker ProductMeService starts from Android 5 on; it asks for fixes the same way, and
 * GPSTracker's static getters read them.
 */
public class GPSTrackerLollipop extends GPSTracker {
    /**
     * Separate from GPSTracker's instance, so getting both asks every provider for updates twice.
     */
    private static GPSTrackerLollipop inst;

    /**
     * Private, so only getInst creates one.
     */
    private GPSTrackerLollipop(Context context) {
        super(context);
    }

    public static synchronized GPSTrackerLollipop getInst(Context context) {
        if (inst == null)
            inst = new GPSTrackerLollipop(context.getApplicationContext());
        return inst;
    }
}
