package application.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import application.butler.SendStatusToAll;
import application.butler.Status;
import application.classlib.CrashReportJson;
import application.classlib.DatabaseHandler;
import application.classlib.DbCountJson;
import application.classlib.DbProofOfPlayJson;
import application.classlib.Device;
import application.classlib.HelperUtils;
import application.classlib.MediaXml;
import application.classlib.PmButlerOperation;
import application.classlib.PmUser;
import application.classlib.QuestResultJson;
import application.classlib.TryMeSessionJson;
import application.classlib.Apps.DbCountExtDevJson;
import application.productmedev.MainActivity;
import application.productmedev.MyApplication;
import application.productmedev.ProtectionModeActivity;
import application.productmedev.StartUpActivity;
import application.servicehandlers.Check4Update;
import application.servicehandlers.Synchronize;
import application.services.ProductMeService;

import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helpers the whole app shares: time, files, device state, butler operations, sleep and
 * update, and the JSON the interval data upload sends.
 */
public class PmHelper {

    /** Where Check4Update keeps the downloaded APK. */
    private static String apkPath() {
        // Check4Update and install both use this path, so changing it moves both.
        return Environment.getExternalStorageDirectory() + "/Apk/productme.apk";
    }

    // ---------------------------------------------------------------- time

    /**
     * Now, on the local-time base: the instant shifted by the zone offset, the same shift
     * CalendarToLocalTime gives the store-hours points and the stored rows carry.
     */
    public static long GetTimeInMillisNowLong() {
        // Example: at 10:00 UTC in a UTC+2 zone this returns the millis of 12:00 UTC, which
        // displayLong2Date prints as 12:00.
        return CalendarToLocalTime(Calendar.getInstance()).getTimeInMillis();
    }

    public static String GetTimeInMillisNow() {
        // Text form, as report.Millis and the stored rows hold it.
        return String.valueOf(GetTimeInMillisNowLong());
    }

    /**
     * The cut-off for the rows an upload selects and later deletes.
     */
    public static long GetTimeInMillis() {
        // On the same shifted base as the row stamps, so comparing them against this value is
        // consistent.
        return GetTimeInMillisNowLong();
    }

    public static Calendar CalendarToLocalTime(Calendar cal) {
        return HelperUtils.CalendarToLocalTime(cal);
    }

    /**
     * The millis are already shifted to local time, so they are printed as UTC to read as the
     * local wall clock.
     */
    public static String displayLong2Date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // With the default zone the offset would be applied a second time, e.g. 12:00 would print
        // as 14:00 in UTC+2.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ---------------------------------------------------------------- files

    public static boolean FileExist(String name, Context context) {
        // The name is resolved against the app's private files directory.
        return new File(context.getFilesDir(), name).exists();
    }

    public static String getFileHash(File file) {
        return Synchronize.getFileHash(file.getAbsolutePath());
    }

    public static boolean isNumeric(String str) {
        try {
            // Also accepts "1e3", "NaN", "Infinity", a "d" or "f" suffix and surrounding spaces. A
            // null input is caught and gives false.
            Double.parseDouble(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- app and UI

    public static int GetAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for "unknown"; in GetStatus it then counts as older than any stored last
            // version.
            return 0;
        }
    }

    /**
     * True while one of the app's screens is in front.
     */
    public static boolean MyAppIsRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Can be null; the list holds only processes the caller is allowed to see.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only IMPORTANCE_FOREGROUND counts, so a screen that is visible but not focused
                // gives false.
                if (process.processName.equals(context.getPackageName())
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void StartApp(Context context) {
        Intent intent = new Intent(context, StartUpActivity.class);
        // NEW_TASK lets a service or receiver context start the activity. CLEAR_TOP drops anything
        // above an existing StartUpActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * There is something to show when the synchronized content lists media, or when the last
     * synchronization found default content.
     */
    public static boolean CanStartShowMe(Context context) {
        if (FileExist("Content_Files.txt", context)) {
            // A content file that reads to null or lists no files falls through to the
            // default-content flag.
            MediaXml mediaXml = MediaXml.ReadXml(context, "Content_");
            if (mediaXml != null && mediaXml._Files != null && mediaXml._Files.size() > 0)
                return true;
        }
        // False until a synchronization has set it.
        return Prefs.getBoolean(PDec.HAS_DEFAULT_CONTENT, false);
    }

    public static void SendBroadcast(String extraKey, String extraValue, String action, Context context) {
        Intent intent = new Intent(action);
        intent.putExtra(extraKey, extraValue);
        context.sendBroadcast(intent);
    }

    /**
     * On a strip display (pref StripDeviceType) the window is fitted to the strip, at its top;
     * on any other display there is nothing to change and null is returned.
     */
    public static WindowManager.LayoutParams getWindowSizeForStrip(Activity activity) {
        if (!Prefs.getBoolean(PDec.STRIP_DEVICE_TYPE, false))
            return null;
        ArrayList<Integer> dimensions = MeasureDimensions(activity);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Anchored top-left, so the fitted window starts at the strip's origin.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = dimensions.get(0);
        params.height = dimensions.get(1);
        return params;
    }

    /**
     * [0] screen width, [1] screen height, in pixels.
     */
    public static ArrayList<Integer> MeasureDimensions(Context context) {
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getSize gives the area available to apps, which can exclude system bars, so it can be
        // smaller than the panel.
        w.getDefaultDisplay().getSize(size);
        ArrayList<Integer> dimensions = new ArrayList<>();
        dimensions.add(size.x);
        dimensions.add(size.y);
        return dimensions;
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GcmHelper.checkGooglePlayServicesAvailable(context);
    }

    public static String getMode() {
        return PDec.Mode.getMode();
    }

    // ---------------------------------------------------------------- device state

    static Intent batteryStatus(Context context) {
        // With a null receiver, only the last sticky battery broadcast is returned and nothing is
        // registered. The result can be null.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Battery level in percent.
     */
    public static int getBatteryLevel(Context context) {
        Intent battery = batteryStatus(context);
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division: level 45 at scale 50 gives 90, and 1 at scale 3 gives 33. A missing
        // level gives -100/100 = -1.
        return level * 100 / scale;
    }

    public static int getBatteryLevelInt(Context context) {
        return getBatteryLevel(context);
    }

    /**
     * The charging state as text, as the interval request sends it.
     */
    public static String getBatteryState(Context context) {
        return String.valueOf(getBatteryStateBool(context));
    }

    /**
     * True while charging (or full on the charger).
     */
    public static boolean getBatteryStateBool(Context context) {
        int status = batteryStatus(context).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A status of NOT_CHARGING, or a missing status (-1), counts as not charging even on the
        // charger.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Battery temperature in whole degrees Celsius.
     */
    public static int getBatteryTempInt(Context context) {
        // The extra is in tenths of a degree: 287 gives 28. A missing extra gives 0.
        return batteryStatus(context).getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }

    public static boolean hasInternetAccess(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // This is only a connected network, not a verified route to the internet.
        return active != null && active.isConnected();
    }

    /**
     * The IMEI; from Android 10 on, which no longer gives it to apps, the ANDROID_ID.
     */
    public static String getDeviceIdentifier(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Needs READ_PHONE_STATE. A SecurityException or a null (no phone radio) falls
                // through to ANDROID_ID.
                String imei = tm.getDeviceId();
                if (imei != null)
                    return imei;
            } catch (SecurityException e) {
            }
        }
        // ANDROID_ID is a hex string that, from Android 8 on, differs per app signing key and
        // user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSimSerial(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Can itself return null. Any failure gives "".
            return tm.getSimSerialNumber();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The kind of the active connection, e.g. "WIFI" or "MOBILE".
     */
    public static String getSignalType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null ? active.getTypeName() : "";
    }

    /**
     * The last cell signal strength myPhoneStateListener stored.
     */
    public static String getSignalStrength(Context context) {
        return Prefs.getString(PDec.CELL_SIGNAL_STRENGTH, "");
    }

    // ---------------------------------------------------------------- butler, status, commands

    /**
     * Runs each operation whose timestamp is newer than the one stored for it, and for the
     * operations of its group in ProductMeService.opCodes (they undo each other, so an older
     * one must not override a newer one), then stores its timestamp. "EditPreference@json" is
     * stored under "EditPreference". An operation with no stored row just runs.
     */
    public static void ExecuteOps(ArrayList<PmButlerOperation> ops, DatabaseHandler db, PmUser pmUser, Device device, ProductMeService service, Context context) {
        for (PmButlerOperation op : ops) {
            // Every "EditPreference@…" shares one row and timestamp, so any edit newer than the
            // last one runs. ExecuteMsg still gets the full string.
            String name = op._Operation.startsWith(HandleMessages.TAG_EDIT_PREFERENCE) ? HandleMessages.TAG_EDIT_PREFERENCE : op._Operation;
            PmButlerOperation stored = db.getButlerOperation(name);
            if (stored == null) {
                // Nothing is stored on this path, so the same operation would run again each time
                // it arrives.
                HandleMessages.ExecuteMsg(op._Operation, service);
                continue;
            }
            // A non-numeric stored timestamp throws here and skips the remaining operations.
            long newest = Long.parseLong(stored._Timestamp);
            // Example: A and B are in one group, A is stored at 100 and B at 200. A new A at 150
            // is skipped, because 150 is not above 200.
            for (ArrayList<String> group : ProductMeService.opCodes.values()) {
                if (group.contains(name)) {
                    for (String other : group) {
                        PmButlerOperation otherOp = db.getButlerOperation(other);
                        if (otherOp != null)
                            newest = Math.max(newest, Long.parseLong(otherOp._Timestamp));
                    }
                }
            }
            // Strictly greater, so a repeat with the stored timestamp never runs twice. List order
            // matters: if a newer op comes first, an older one after it in the same row or group
            // is skipped.
            if (Long.parseLong(op._Timestamp) > newest) {
                HandleMessages.ExecuteMsg(op._Operation, service);
                // Only this operation's row moves forward; the other rows of its group keep their
                // timestamps.
                stored._Timestamp = op._Timestamp;
                db.updateButlerOperation(stored);
            }
        }
    }

    public static Status GetStatus(Context context, String deviceId) {
        Status status = new Status();
        status._DeviceID = deviceId;
        // Both IDs carry the device ID.
        status._ID = deviceId;
        status._Mode = PDec.Mode.getMode();
        status._BatteryLevel = String.valueOf(getBatteryLevel(context));
        status._BatteryState = getBatteryStateBool(context);
        status._Status = true;
        status._AppVersion = GetAppVersionCode(context);
        // An unset last version ("0") always reads as updated. A non-numeric stored value throws
        // NumberFormatException.
        status._AppUpdated = status._AppVersion >= Integer.parseInt(Prefs.getString(PDec.APP_LAST_VERSION, "0"));
        Device device = MyApplication.getDevice();
        // A store plan needs both a non-empty spot name and a position above 0.
        status._StorePlan = device != null && device._SpotName != null && !device._SpotName.equals("") && device._PositionNo > 0;
        status._ChargerAlarm = Prefs.getBoolean(PDec.Alarms.LOCK_CHARGER, false);
        status._ChargerAlarming = Prefs.getBoolean(PDec.Alarms.CHARGER_ALARMING, false);
        status._HeadphonesAlarm = Prefs.getBoolean(PDec.Alarms.LOCK_HEADSET, false);
        status._HeadphonesAlarming = Prefs.getBoolean(PDec.Alarms.HEADSET_ALARMING, false);
        status._SimCardAlarm = Prefs.getBoolean(PDec.Alarms.LOCK_SIMCARD, false);
        status._SimCardAlarming = Prefs.getBoolean(PDec.Alarms.SIMCARD_ALARMING, false);
        return status;
    }

    /**
     * Sends "Status Response,&lt;status json&gt;" to all butlers of the user's branch.
     */
    public static void SendStatus2All(Context appCxt, PmUser pmUser, Device device) {
        String message;
        // A null device throws here.
        Status status = PmHelper.GetStatus(appCxt, device._ID);
        message = "Status Response";
        Gson gson = new Gson();
        message += "," + gson.toJson(status);
        Boolean amIJoinedToBR = false;
        // Uses pmUser without a null check, so it needs a logged-in user.
        SendStatusToAll sendGCMToAll = new SendStatusToAll(appCxt, message, pmUser._BranchID);
        sendGCMToAll.execute();
    }

    /**
     * Puts the device to sleep: sets SLEEPING (which wakeUp needs), lets the screen go off soon
     * (wakeUp sets the timeout back) and shows the sleep screen; a TV box also turns the TV off.
     */
    public static void Go2Sleep(Context context) {
        // Set first, so it holds even if the timeout change below fails.
        Prefs.setPref(PDec.SLEEPING, true);
        try {
            // The value is in milliseconds: 1000 is one second. Without WRITE_SETTINGS this
            // throws, is ignored, and the sleep screen still shows.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
        } catch (Exception ignored) {
        }
        Intent intent = new Intent(context, ProtectionModeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        if (Prefs.getBoolean(PDec.PM_TV_BOX, false)) {
            // Only on a device whose PM_TV_BOX pref is set.
            CecHelper.handlePowerStatus(CecHelper.CecCommand.POWER_OFF);
        }
    }

    /**
     * Unlocks as a correct password on the alarm screen does: clears the alarms, sets the mode to
     * Unlocked, silences the alarm, stops the lock and brings MainActivity forward.
     */
    public static void Unlock(Context context) {
        ((MyApplication) context.getApplicationContext()).setLock(false);
        MyApplication.stopAlarmSound();
        // GetStatus reads these flags through PDec.Alarms keys, so these literals must match those
        // keys for the alarms to read as cleared.
        Prefs.setPref("Alarming", false);
        Prefs.setPref("ChargerAlarming", false);
        Prefs.setPref("HeadsetAlarming", false);
        Prefs.setPref("SimCardAlarming", false);
        Prefs.setPref("Mode", "Unlocked");
        ProductMeService.lockDeviceController.stopLock();
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating a second
        // one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(i);
    }

    /**
     * Checks for a new version; with install, installs it once downloaded.
     */
    public static void UpdateApp(Activity activity, Context context, boolean install, boolean fromButler) {
        new Check4Update(activity, context, install, apkPath(), fromButler).execute();
    }

    /**
     * Opens the package installer on the downloaded APK.
     */
    public static void install(Context context, boolean flag, boolean fromButler) {
        // The authority must match the FileProvider declared as the package name plus
        // ".fileprovider", and the APK path must fall under its configured paths, or this throws
        // IllegalArgumentException.
        Uri apk = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkPath()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apk, "application/vnd.android.package-archive");
        // The installer can read the content URI only through this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean mustRebootAtStoreHours() {
        return Prefs.getBoolean(PDec.REBOOT_STORE_HOURS, false);
    }

    /**
     * Reboots through a root shell.
     */
    public static void executeReboot() {
        try {
            // Needs a root "su". Without it, exec or the shell fails, the exception is swallowed,
            // and the call just returns.
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            os.writeBytes("reboot\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();

            if(p != null){
                // waitFor blocks the calling thread until the shell exits.
                Log.d("CEC wait for: ", String.valueOf(p.waitFor()));
                if(p.exitValue() != 0){
                    int streamValue;
                    String errorOutput = "";
                    InputStream stream = p.getErrorStream();
                    while ((streamValue = stream.read()) != -1)
                        errorOutput += ((char) streamValue);
                }
            }
        }
        catch (Exception e) { }
    }

    // ---------------------------------------------------------------- interval data JSON

    public static String GetCrashReportsInJson(Context context, int number) {
        CrashReportJson json = new CrashReportJson();
        json._CrashReports = DatabaseHandler.getInstance(context).getOlderCrashReports(number);
        return new Gson().toJson(json);
    }

    public static String GetCountMeDataInJson(Context context, long upTo) {
        DbCountJson json = new DbCountJson();
        // upTo is the GetTimeInMillis cut-off, on the same local-time base as the stored counts.
        json._DbCountList = DatabaseHandler.getInstance(context).getUserCounts(upTo);
        return new Gson().toJson(json);
    }

    public static String GetTryMeSessionsInJson(Context context) {
        TryMeSessionJson json = new TryMeSessionJson();
        // No cut-off: every stored session is sent.
        json._TryMeSessions = DatabaseHandler.getInstance(context).getTryMeSessions();
        return new Gson().toJson(json);
    }

    public static String GetCountMeExtDevDataInJson(Context context, long upTo) {
        DbCountExtDevJson json = new DbCountExtDevJson();
        json._DbCountExtDevList = DatabaseHandler.getInstance(context).getUserCountsExtDev(upTo);
        return new Gson().toJson(json);
    }

    public static String GetProofOfPlayDataInJson(Context context, long upTo) {
        DbProofOfPlayJson json = new DbProofOfPlayJson();
        json._ProofOfPlays = DatabaseHandler.getInstance(context).getProofOfPlays(upTo);
        return new Gson().toJson(json);
    }

    public static String GetQuestResultsInJson(Context context) {
        QuestResultJson json = new QuestResultJson();
        json._QuestResults = DatabaseHandler.getInstance(context).getQuestResults();
        return new Gson().toJson(json);
    }
}
