/*
 * Sets up process-wide state when the app starts and serves cached session data to the rest of the
 * program. onCreate stores the application context in appCxt, saves the restart time to Prefs, and
 * installs a default uncaught-exception handler. The static getters for the user and the device
 * read from Session through appCxt on their first call and keep the result. The instance getters
 * and setters hold a branch, a lock flag and a running flag, with no logic of their own.
 */
package application.productmedev;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.multidex.MultiDex;

import application.classlib.Branch;
import application.classlib.Device;
import application.classlib.PmUser;
import application.helpers.MyExceptionHandler;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.helpers.Session;

public class MyApplication extends Application {
    /**
     * This is a boxed Boolean left null until setAppRunning is called. getAppRunning can therefore
     * return null, and unboxing that result to boolean throws.
     */
    private Boolean _appRunning;
    private Branch _branch;
    private Boolean _locked = false;

    public static Context appCxt;

    private static PmUser pmuser;
    private static Device device;
    public static MediaPlayer mPlayer;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            if (MediaActivity.inst != null) {
                Log.d("", "");
            }
        } catch (Exception ex) {
        }
        // This must be set before anything calls getPmUser or getDevice, because both pass appCxt
        // to Session.
        appCxt = getApplicationContext();

        Prefs.setPref(PDec.APP_LAST_RESTART, PmHelper.GetTimeInMillisNow());
        // From this point on, any thread without a handler of its own reports uncaught exceptions
        // to MyExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(getApplicationContext()));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so MultiDex is installed before any class
        // outside the primary dex is loaded.
        MultiDex.install(this);
    }

    public static PmUser getPmUser() {

        // Only a non-null result is kept. If Session returns null, the next call asks Session
        // again.
        if (pmuser == null) {
           pmuser = Session.getPmuser(getAppCxt());
        }

        return pmuser;
    }

    public static void setPmUser(PmUser user) {
        pmuser = user;
    }

    public static Device getDevice() {
        if (device == null) {
            device = Session.getDevice(getAppCxt());
        }
        return device;
    }

    /**
     * This may trigger both Session lookups. It is true only when both a device and a user are
     * found.
     */
    public static boolean loggedIn(){
        return getDevice() != null && getPmUser() != null;
    }

    public static void setDevice(Device newDevice) {
        device = newDevice;
    }

    public static Context getAppCxt(){
        return appCxt;
    }

    /** Stops the alarm sound if it is playing and frees its player; the next alarm makes a new one. */
    public static void stopAlarmSound() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
    public Branch getBranch() {
        return _branch;
    }

    public void setBranch(Branch branch) {
        this._branch = branch;
    }

    public Boolean getLock() {
        return _locked;
    }

    public void setLock(Boolean v) {
        this._locked = v;
    }

    public Boolean getAppRunning() {
        return _appRunning;
    }

    public void setAppRunning(Boolean v) {
        this._appRunning = v;
    }


}
