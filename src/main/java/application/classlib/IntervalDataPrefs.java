/*
 * Stores three disable switches as a JSON string in preferences and reads them back with Gson.
 */
package application.classlib;

import application.helpers.PDec;
import application.helpers.Prefs;

import com.google.gson.Gson;

public class IntervalDataPrefs {
    public boolean disableCount;
    public boolean disableCrash;
    public boolean disableLogs;

    /**
     * Returns a fresh instance with all three switches false when the stored string is null or
     * empty. Otherwise it parses the stored JSON.
     */
    public static IntervalDataPrefs getPrefs() {
        String prefs = Prefs.getString(PDec.INTERVAL_DATA_PREFS, "");
        if (prefs != null && !prefs.equals("")) {
            return new Gson().fromJson(prefs, IntervalDataPrefs.class);
        }
        return new IntervalDataPrefs();
    }

    /**
     * Stores the string without parsing it, so it must be JSON that getPrefs can turn back into
     * this class.
     */
    public static void setPrefs(String prefs) {
        Prefs.setPref(PDec.INTERVAL_DATA_PREFS, prefs);
    }
}
