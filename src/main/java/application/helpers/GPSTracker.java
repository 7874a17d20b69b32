/*
 * Registers one shared listener for location updates on every enabled provider so fixes keep
 * arriving. The static getters pick the newest last-known fix across providers and return 0 when
 * none exists. The listener callbacks do nothing; registering only keeps the providers producing
 * fixes.
 */
package application.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps location fixes coming while the service runs (started on devices before Android 5;
 * GPSTrackerLollipop on later ones). The static getters read the best fix the device holds, so
 * they work whichever tracker was started.
 */
public class GPSTracker implements LocationListener {
    /**
     * Update hints: at most one fix a minute and per 10 metres of movement.
     */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 10;

    private static GPSTracker inst;

    /**
     * A provider refused for lack of permission is skipped so the rest still register; callbacks
     * arrive on the main looper.
     */
    protected GPSTracker(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true)) {
            try {
                lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            } catch (SecurityException e) {
            }
        }
    }

    public static synchronized GPSTracker getInst(Context context) {
        if (inst == null)
            inst = new GPSTracker(context.getApplicationContext());
        return inst;
    }

    /**
     * The newest last-known fix of all providers, or null.
     */
    private static Location getBestLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location location = lm.getLastKnownLocation(provider);
                // Keeps the fix with the largest timestamp, so a network fix from 5 s ago wins
                // over a GPS fix from 2 min ago.
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException e) {
            }
        }
        return best;
    }

    public static double getBestLatitude(Context context) {
        Location location = getBestLocation(context);
        // 0 stands in for "no fix" in both getters.
        return location != null ? location.getLatitude() : 0;
    }

    public static double getBestLongitude(Context context) {
        Location location = getBestLocation(context);
        return location != null ? location.getLongitude() : 0;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
