/*
 * Runs the kiosk lock as a 500 ms poll that reads the foreground app and relaunches the locked
 * screen over blocked apps. When the drop-down pref is on, it adds a 1 s broadcast that closes
 * system dialogs and a status-bar-height overlay. startLock and stopLock replace the timer state
 * under the object lock. The overlay is touched only on the main thread through mainHandler. The
 * block list is built from prefs by updatePackageNames2Block and read on each poll.
 */
package application.controllers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import application.classlib.CustomViewGroup;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.MyApplication;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The kiosk lock. While it runs (LOCK_DEVICE_RUNNING), an app the block prefs name (browsers,
 * settings, Play Store, camera) or, with FULL_DEVICE_LOCK or KIOSK_MODE, any other app that comes
 * to the front is covered again by the locked screen; with LOCK_DROP_DOWN the status bar is
 * covered by a touch-eating CustomViewGroup and system dialogs are closed. It stops itself once
 * the mode is Unlocked. startLock is called from background threads.
 */
public class LockDeviceController {
    /**
     * Poll period of the foreground check; a blocked app can stay visible for up to this long
     * before the locked screen returns.
     */
    private static final long CHECK_INTERVAL_MS = 500;
    private static final long CLOSE_DIALOGS_INTERVAL_MS = 1000;

    /**
     * Filled by updatePackageNames2Block and read by checkForeground on the timer thread, both
     * under the object lock.
     */
    private final ArrayList<String> packageNames2Block = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Timer lockTimer;
    private Timer closeDialogsTimer;
    /**
     * Activity class relaunched over other apps; null means no lock is active, and checkForeground
     * returns at once.
     */
    private Class<?> lockedScreen;
    /**
     * Set only after WindowManager.addView succeeds, so removal is skipped when the overlay was
     * never added and a later start tries again.
     */
    private CustomViewGroup dropDownBlocker;

    public LockDeviceController() {
    }

    public void initLock() {
        Prefs.setPref(PDec.LOCK_DEVICE_RUNNING, false);
        updatePackageNames2Block();
    }

    /**
     * Locks the device on the given screen: returnTo names the screen to bring back, null for the
     * activity's own.
     */
    public synchronized void startLock(Activity activity, Class<?> returnTo) {
        // Stopping first cancels earlier timers, so repeated calls never leave two polls running;
        // the removal it posts runs before the add posted below, since one handler keeps post
        // order.
        stopLock();
        lockedScreen = returnTo != null ? returnTo : activity.getClass();
        Prefs.setPref(PDec.LOCK_DEVICE_RUNNING, true);
        // Delay 0 runs the first check at once, then every CHECK_INTERVAL_MS on the timer's own
        // thread.
        lockTimer = new Timer();
        lockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkForeground();
            }
        }, 0, CHECK_INTERVAL_MS);
        if (Prefs.getBoolean(PDec.LOCK_DROP_DOWN, false)) {
            closeDialogsTimer = new Timer();
            closeDialogsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Sent every second, so a pulled-down notification shade or system dialog is
                    // closed again.
                    MyApplication.getAppCxt().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                }
            }, 0, CLOSE_DIALOGS_INTERVAL_MS);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    addDropDownBlocker();
                }
            });
        }
    }

    public synchronized void stopLock() {
        if (lockTimer != null) {
            lockTimer.cancel();
            lockTimer = null;
        }
        clearCloseDialogs();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDropDownBlocker();
            }
        });
        // Because checkForeground holds the same lock, a timer task waiting on it sees null
        // afterwards and relaunches nothing.
        lockedScreen = null;
        Prefs.setPref(PDec.LOCK_DEVICE_RUNNING, false);
    }

    /**
     * Rebuilds the list of blocked apps from the block prefs.
     */
    public synchronized void updatePackageNames2Block() {
        // Cleared first, so prefs switched off since the last call drop their packages.
        packageNames2Block.clear();
        if (Prefs.getBoolean(PDec.BLOCK_BROWSERS, false))
            addHandlers(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")));
        if (Prefs.getBoolean(PDec.BLOCK_SETTINGS, false))
            addHandlers(new Intent(Settings.ACTION_SETTINGS));
        if (Prefs.getBoolean(PDec.BLOCK_PLAYSTORE, false))
            packageNames2Block.add("com.android.vending");
        if (Prefs.getBoolean(PDec.BLOCK_CAMERA, false))
            addHandlers(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    public synchronized void clearCloseDialogs() {
        if (closeDialogsTimer != null) {
            closeDialogsTimer.cancel();
            closeDialogsTimer = null;
        }
    }

    /**
     * Adds the package of each activity that resolves the intent, skipping this app and packages
     * already listed.
     */
    private void addHandlers(Intent intent) {
        Context context = MyApplication.getAppCxt();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            String packageName = info.activityInfo.packageName;
            if (!packageName.equals(context.getPackageName()) && !packageNames2Block.contains(packageName))
                packageNames2Block.add(packageName);
        }
    }

    /**
     * On each poll, stops the lock once the mode is Unlocked and ignores an unknown foreground or
     * this app. Otherwise it relaunches lockedScreen when everything is locked or the foreground
     * package is on the block list.
     */
    private synchronized void checkForeground() {
        if (lockedScreen == null)
            return;
        if (PDec.Mode.isUnlocked()) {
            stopLock();
            return;
        }
        Context context = MyApplication.getAppCxt();
        String foreground = getForegroundPackage(context);
        if (foreground == null || foreground.equals(context.getPackageName()))
            return;
        boolean lockAll = Prefs.getBoolean(PDec.FULL_DEVICE_LOCK, false) || Prefs.getBoolean(PDec.KIOSK_MODE, false);
        if (lockAll || packageNames2Block.contains(foreground)) {
            Intent intent = new Intent(context, lockedScreen);
            // NEW_TASK lets the application context start an activity; REORDER_TO_FRONT brings an
            // existing instance forward instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }

    /**
     * The package of the app in front (usage access from Android 5 on), or null when unknown.
     */
    private String getForegroundPackage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // Scans the last 10 seconds of usage events and keeps the package of the latest
            // MOVE_TO_FOREGROUND; if nothing came forward in that window the result is null and
            // the poll does nothing.
            UsageEvents events = usm.queryEvents(now - 10000, now);
            UsageEvents.Event event = new UsageEvents.Event();
            String foreground = null;
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                    foreground = event.getPackageName();
            }
            return foreground;
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return am.getRunningTasks(1).get(0).topActivity.getPackageName();
        }
    }

    private void addDropDownBlocker() {
        if (dropDownBlocker != null)
            return;
        Context context = MyApplication.getAppCxt();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Overlay window type: the application-overlay type from Android 8 on, the system-error
        // type before it.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.gravity = Gravity.TOP;
        // Not focusable and not touch-modal, so keys and touches outside the strip still reach the
        // app below while touches on the strip go to the blocker.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Height is the platform status_bar_height dimension, or 25 dp when the resource is
        // missing; at density 2.0 that gives 50 px.
        params.height = resId > 0 ? context.getResources().getDimensionPixelSize(resId)
                : (int) (25 * context.getResources().getDisplayMetrics().density);
        params.format = PixelFormat.TRANSPARENT;
        CustomViewGroup blocker = new CustomViewGroup(context);
        try {
            // Needs the overlay permission StartUpActivity asks for.
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(blocker, params);
            dropDownBlocker = blocker;
        } catch (Exception e) {
        }
    }

    private void removeDropDownBlocker() {
        if (dropDownBlocker == null)
            return;
        ((WindowManager) MyApplication.getAppCxt().getSystemService(Context.WINDOW_SERVICE)).removeView(dropDownBlocker);
        dropDownBlocker = null;
    }
}
