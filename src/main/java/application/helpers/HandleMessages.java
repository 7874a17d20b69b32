/*
 * Turns incoming command strings into device actions such as mode changes, sleep and wake,
 * alarm-lock toggles, media sync, preference edits, status replies, updates and store-hours
 * resets. ExecuteMsg is the single entry point: it reads the current context, device and user from
 * MyApplication, then runs the first branch whose tag matches the message, so at most one action
 * runs per call. Most branches act through shared preferences, and later calls depend on them: a
 * sleep copies the three lock flags into their "Old" keys, and wakeUp copies them back. The static
 * sync field is shared across calls so that only one media synchronization runs at a time.
 */
package application.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;

import application.butler.SendStatusGCM;
import application.butler.SendStatusToAll;
import application.butler.Status;
import application.classlib.ContentSettings;
import application.classlib.DatabaseHandler;
import application.classlib.Device;
import application.classlib.DevicePrefs;
import application.classlib.PmButlerOperation;
import application.classlib.PmUser;
import application.productmedev.MyApplication;
import application.productmedev.StartUpActivity;
import application.receivers.AlarmWakeUpReceiver;
import application.servicehandlers.Synchronize;
import application.services.ProductMeService;

import com.google.gson.Gson;

import java.util.ArrayList;

public class HandleMessages {
    /**
     * Shared between calls; each time GetMedia starts a sync it is replaced by a new task, because
     * an AsyncTask instance can be executed only once.
     */
    public static Synchronize sync;
    /**
     * Tags are compared with equals, except TAG_EDIT_PREFERENCE, which is matched as a prefix of
     * the message.
     */
    public static String TAG_SHOW_MODE = "ShowMedia";
    public static String TAG_GET_MEDIA = "GetMedia";
    public static String TAG_PROTECTION_MODE_KEEP_SETTINGS = "ProtectionModeKeepSettings";
    public static String TAG_PROTECTION_MODE_SECURITY_ON = "ProtectionModeSecOn";
    public static String TAG_MUTE_ALARM = "MuteAlarm";
    public static String TAG_PREVIOUS_MODE = "PreviousMode";
    public static String TAG_SLEEP_SECURITY_ON = "SleepSecON";
    public static String TAG_SLEEP_SECURITY_OFF = "SleepSecOFF";
    public static String TAG_SLEEP_KEEP_SETTINGS = "SleepKeepSettings";
    public static String TAG_SLEEP_KEEP_SETTINGS_STORE_HOURS = "SleepKeepSettingsStoreHours";
    public static String TAG_WAKE_UP = "wakeUp";
    public static String TAG_WAKE_UP_STORE_HOURS = "wakeUpStoreHours";
    /**
     * The value contains a space, so the message must match it exactly, space included.
     */
    public static String TAG_ENABLE_SECURITY = "Enable security";
    public static String TAG_ENABLE_CHARGER_SECURITY = "EnableChargerSecurity";
    public static String TAG_ENABLE_HEADPHONES_SECURITY = "EnableHeadphonesSecurity";
    public static String TAG_ENABLE_SIMCARD_SECURITY = "EnableSimCardSecurity";
    public static String TAG_DISABLE_SECURITY = "Disable security";
    public static String TAG_DISABLE_CHARGER_SECURITY = "DisableChargerSecurity";
    public static String TAG_DISABLE_HEADPHONES_SECURITY = "DisableHeadphonesSecurity";
    public static String TAG_DISABLE_SIMCARD_SECURITY = "DisableSimCardSecurity";
    public static String TAG_UNLOCK = "UnlockDevice";
    public static String TAG_ENABLE_STORE_HOURS = "EnableStoreHours";
    public static String TAG_DISABLE_STORE_HOURS = "DisableStoreHours";
    public static String TAG_BATTERY_OVERHEAT_SLEEP = "BatteryOverheatSleep";
    public static String TAG_BATTERY_OVERHEAT_WAKE = "BatteryOverheatWake";
    public static String TAG_UPDATE = "UpdateDevice";
    public static String TAG_UPDATE_AND_INSTALL = "UpdateAndInstallDevice";
    public static String TAG_UPDATE_AND_INSTALL_FROM_INTERVAL = "TAG_UPDATE_AND_INSTALL_FROM_INTERVAL";
    public static String TAG_EDIT_PREFERENCE = "EditPreference";

    /**
     * Undoes a sleep only when the SLEEPING flag is set, but the TV-box power-on at the end runs
     * on every call.
     */
    public static void wakeUp(Context appCxt){
        if(Prefs.getBoolean(PDec.SLEEPING, false)){
            // The stored return time gets 5000 ms added before it becomes the screen-off timeout;
            // for example, a stored "10000" yields 15000 ms. The value must parse as an integer.
            Integer returnTime = Integer.valueOf(Prefs.getString(PDec.RETURN_TIME, "10000")) + 5000;
            // Writing system settings can throw, for example without permission to change them;
            // the failure is ignored so the rest of the wake still runs.
            try{
                Settings.System.putInt(appCxt.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, returnTime);
            }catch(Exception ignored){

            }
            Prefs.setPref(PDec.SLEEPING, false);
            // Restores the lock flags that sleepKeepSettings or a sleep-security command saved
            // before sleeping; if nothing was saved, each flag becomes false.
            Prefs.setPref("LockChargerPref", Prefs.getBoolean("OldLockChargerPref", false));
            Prefs.setPref("LockEarphonesPref", Prefs.getBoolean("OldLockEarphonesPref", false));
            Prefs.setPref("LockSimCardPref", Prefs.getBoolean("OldLockSimCardPref", false));
            Intent intent = new Intent(appCxt, StartUpActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // brings an existing StartUpActivity to the front instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("StartFromBoot", true);
            appCxt.startActivity(intent);
        }
        if(Prefs.getBoolean(PDec.PM_TV_BOX, false)){
            CecHelper.handlePowerStatus(CecHelper.CecCommand.POWER_ON);
        }
    }

    /**
     * Saves the three current lock flags into their "Old" keys before sleeping, without changing
     * them, so wakeUp can restore the same values.
     */
    public static void sleepKeepSettings(Context appCxt){
        Prefs.setPref("OldLockChargerPref", Prefs.getBoolean("LockChargerPref", false));
        Prefs.setPref("OldLockEarphonesPref", Prefs.getBoolean("LockEarphonesPref", false));
        Prefs.setPref("OldLockSimCardPref", Prefs.getBoolean("LockSimCardPref", false));
        PmHelper.Go2Sleep(appCxt);
    }

    /**
     * Runs the action for one command string; a message that matches no branch, or that fails a
     * branch's guard, does nothing. gsonObj is passed only to the synchronization task.
     */
    public static void ExecuteMsg(String msg, Object gsonObj) {
        Context appCxt = MyApplication.getAppCxt();
        Device device = MyApplication.getDevice();
        PmUser pmUser = MyApplication.getPmUser();
        // GetMedia with no user or no device matches no other branch either, so the message is
        // dropped.
        if (msg.equals(TAG_GET_MEDIA) && pmUser != null && device != null) {
            if (sync == null) {
                PmHelper.SendBroadcast("Notification", "SyncUiDisable", "MAIN_ACTIVITY_NOTIFICATION", appCxt);
                sync = new Synchronize(appCxt, pmUser, device, gsonObj);
                Prefs.setPref(PDec.SYNCHRONIZING, true);
                sync.execute(pmUser._CountryID, device._ID, pmUser._BranchID);
            } else {
                // A new sync starts only when the previous one has FINISHED; a GetMedia that
                // arrives while a sync is pending or running is ignored.
                if (sync.getStatus() != AsyncTask.Status.RUNNING) {
                    if (sync.getStatus() != AsyncTask.Status.PENDING) {
                        PmHelper.SendBroadcast("Notification", "SyncUiDisable", "MAIN_ACTIVITY_NOTIFICATION", appCxt);
                        sync = new Synchronize(appCxt, pmUser, device, gsonObj);
                        Prefs.setPref(PDec.SYNCHRONIZING, true);
                        sync.execute(pmUser._CountryID, device._ID, pmUser._BranchID);
                    }
                }
            }

        } else if(msg.startsWith(TAG_EDIT_PREFERENCE)){
            // Expects the form "EditPreference@<json>"; only the text between the first and second
            // '@' is parsed, and a message with nothing after '@' throws.
            String json = msg.split("@")[1];
            Gson gson = new Gson();
            DevicePrefs devicePrefs = gson.fromJson(json, DevicePrefs.class);
            
            if(devicePrefs != null){
                String PrefOrientation;
                // Later checks override earlier ones: portrait alone gives "p", landscape gives
                // "l", and auto-rotate gives "a" whatever else is set; with none set the result is
                // "a".
                if(devicePrefs._Portrait)
                    PrefOrientation = "p";
                else
                    PrefOrientation = "a";
                if(devicePrefs._Landscape)
                    PrefOrientation = "l";
                if(devicePrefs._AutoRotate)
                    PrefOrientation = "a";
                Prefs.setPref(PDec.ORIENT_PREF, PrefOrientation);

                Prefs.setPref(PDec.STRETCH_IMAGES, devicePrefs._StretchImages);
                Prefs.setPref(PDec.INTERNET_AUTO_CONNECT, devicePrefs._WiFiAutoConnect);
                Prefs.setPref("LockChargerPref", devicePrefs._ChargerAlarm);
                Prefs.setPref("LockEarphonesPref", devicePrefs._EarphonesAlarm);
                Prefs.setPref("LockSimCardPref", devicePrefs._SimCardAlarm);
                Prefs.setPref(PDec.BTNS_AUTO_HIDE, devicePrefs._AutoHideButtons);
                Prefs.setPref(PDec.VIDEO_AUTO_HIDE, devicePrefs._AutoHideButtonsOnVideo);
                Prefs.setPref(PDec.HIDE_MEDIA_CONTROLLER, devicePrefs._HideVideoControls);
                Prefs.setPref(PDec.BLOCK_BROWSERS, devicePrefs._BlockBrowsers);
                Prefs.setPref(PDec.BLOCK_SETTINGS, devicePrefs._BlockSettings);
                Prefs.setPref(PDec.BLOCK_PLAYSTORE, devicePrefs._BlockPlayStore);
                Prefs.setPref(PDec.BLOCK_CAMERA, devicePrefs._BlockCamera);
                Prefs.setPref(PDec.STORE_HOURS_ENABLED, devicePrefs._EnableStoreHours);
                //Change Devices texture view if not predefined changed by app settings
                if(!Prefs.getBoolean(PDec.TEXTURE_VIEW_VIDEO, false))
                    Prefs.setPref(PDec.TEXTURE_VIEW_VIDEO, devicePrefs._TextureViewVideo);
                Prefs.setPref(PDec.FULL_DEVICE_LOCK, devicePrefs._FullDeviceLock);
                Prefs.setPref(PDec.KIOSK_MODE, devicePrefs._KioskMode);
                Prefs.setPref(PDec.CLEAR_DEVICE_AFTER_TRYME, devicePrefs._ClearDevice);
                Prefs.setPref(PDec.MOBILEDATA_AUTO_CONNECT, devicePrefs._DataAutoConnect);
                Prefs.setPref(PDec.LOCK_DROP_DOWN, devicePrefs._LockDropDown);

                // Recomputes the packages to block, so the block flags written above take effect.
                ProductMeService.lockDeviceController.updatePackageNames2Block();
            }

        } else if(msg.equals(TAG_SHOW_MODE)){
            // Ignored while an alarm is active.
            if(!Prefs.getBoolean("Alarming", false)){
                String appMode = Prefs.getString("Mode", "");
                if(PmHelper.CanStartShowMe(appCxt)){
                    ContentSettings contentSettings = ContentSettings.ReadJson(appCxt, "Content_");
                    // When HDMI input is selected, the app is started even if it is already
                    // running, instead of only being notified.
                    boolean hdmiHasPriority = contentSettings != null && contentSettings._HdmiInputSelected;
                    Prefs.setPref("Mode", "Show");
                    if(PmHelper.MyAppIsRunning(appCxt) && !hdmiHasPriority){
                        PmHelper.SendBroadcast("Notification", "StartShow", "MAIN_ACTIVITY_NOTIFICATION", appCxt);
                    }else{
                        PmHelper.StartApp(appCxt);
                    }
                }else{
                    if(PmHelper.MyAppIsRunning(appCxt)){
                        // The single '|' evaluates both comparisons; either being true is enough.
                        if(appMode.equals("") |appMode.equals("Unlocked"))
                            PmHelper.SendBroadcast("Notification", "NoMediaFound", "MAIN_ACTIVITY_NOTIFICATION", appCxt);
                    }
                }

            }
        } else if (msg.equals(TAG_PROTECTION_MODE_KEEP_SETTINGS)){
            if(!Prefs.getBoolean("Alarming", false) && !Prefs.getBoolean(PDec.SLEEPING, false)){
                Prefs.setPref("Mode", "Protection");
                if(PmHelper.MyAppIsRunning(appCxt))
                    PmHelper.SendBroadcast("Notification", "StartProtection", "MAIN_ACTIVITY_NOTIFICATION", appCxt);
                else
                    PmHelper.StartApp(appCxt);
            }
        } else if (msg.equals(TAG_MUTE_ALARM)) {
            MyApplication.stopAlarmSound();
        }else if(msg.equals(TAG_PREVIOUS_MODE)){
            // Captured before the alarm flags are cleared below, so the status broadcast at the
            // end still knows an alarm was active.
            Boolean alarming = false;
            if(Prefs.getBoolean("Alarming", false))
                alarming = true;
            Prefs.setPref("Alarming", false);
            Prefs.setPref("ChargerAlarming", false);
            Prefs.setPref("HeadsetAlarming", false);
            Prefs.setPref("SimCardAlarming", false);
            // Protection and Show return to that mode; any other mode falls back to Show when
            // media can be shown, and otherwise simply starts the app.
            String appMode = PDec.Mode.getMode();
            if(appMode.equals("Protection")){
                MyApplication.stopAlarmSound();
                if(PmHelper.MyAppIsRunning(appCxt))
                    PmHelper.SendBroadcast("Notification", "StartProtection", "MAIN_ACTIVITY_NOTIFICATION", appCxt);
                else
                    PmHelper.StartApp(appCxt);
            }else if(appMode.equals("Show")){
                MyApplication.stopAlarmSound();
                if(PmHelper.CanStartShowMe(appCxt)){
                    Prefs.setPref("Mode", "Show");
                    if(PmHelper.MyAppIsRunning(appCxt)){
                        PmHelper.SendBroadcast("Notification", "StartShow", "MAIN_ACTIVITY_NOTIFICATION", appCxt);
                    }else{
                        PmHelper.StartApp(appCxt);
                    }
                }else{
                    if(PmHelper.MyAppIsRunning(appCxt)){
                        if(Prefs.getString("Mode", "").equals("") | Prefs.getString("Mode", "").equals("Unlocked"))
                            PmHelper.SendBroadcast("Notification", "NoMediaFound", "MAIN_ACTIVITY_NOTIFICATION", appCxt);
                    }
                }
            }else{
                MyApplication.stopAlarmSound();
                if(PmHelper.CanStartShowMe(appCxt)){
                    Prefs.setPref("Mode", "Show");
                    if(PmHelper.MyAppIsRunning(appCxt)){
                        PmHelper.SendBroadcast("Notification", "StartShow", "MAIN_ACTIVITY_NOTIFICATION", appCxt);
                    }else{
                        PmHelper.StartApp(appCxt);
                    }
                }else{
                    PmHelper.StartApp(appCxt);
                }
            }
            // Send status message if previous mode was Alarming
            if(alarming){
                PmHelper.SendStatus2All(appCxt, pmUser, device);
            }
        }else if(msg.startsWith("NewPosition")){
            // Expects "NewPosition;<spot>;<number>"; the position must parse as an integer, and
            // the device must already be present in MyApplication.
            String Spot = msg.split(";")[1];
            String pos = msg.split(";")[2];
            Device dev = MyApplication.getDevice();
            dev._SpotName = Spot;
            dev._PositionNo = Integer.valueOf(pos);
            dev.isNew = true;
            // The device is saved through Session and also set in MyApplication, so the stored
            // copy and the in-memory copy match.
            Session.setDevice(appCxt, dev);
            MyApplication.setDevice(dev);

            PmHelper.SendBroadcast("Notification", "StorePlanNotifications", "MAIN_ACTIVITY_NOTIFICATION", appCxt);
        }else if(msg.startsWith("Status,")){
            // Expects "Status,<recipient>,<text>"; the text is discarded and the reply is built
            // from the current status.
            String[] strings = msg.split(",");
            // The reply carries the device's id, so it needs a device, as GetMedia does.
            if(strings.length == 3 && device != null){
                String recipient = strings[1];
                String message = strings[2];
                Status status = PmHelper.GetStatus(appCxt, device._ID);
                Gson gson = new Gson();
                message = "Status Response";
                // The reply has the form "Status Response,<status as JSON>".
                message += "," + gson.toJson(status);
                SendStatusGCM sendStatusGCM = new SendStatusGCM(appCxt, message, recipient);
                sendStatusGCM.execute();
            }
        }else if(msg.equals(TAG_SLEEP_SECURITY_ON)) {
            // Butler sleep commands act only when store hours are off or no schedule is stored; a
            // missing enabled flag counts as on, so a schedule must be present to block them.
            if(!Prefs.getBoolean(PDec.STORE_HOURS_ENABLED, true) | Prefs.getString(PDec.STORE_HOURS_SCHEDULE, "").equals("")){
                // The current lock flags are saved before being forced on, so wakeUp restores the
                // pre-sleep values rather than the forced ones.
                Prefs.setPref("OldLockChargerPref", Prefs.getBoolean("LockChargerPref", false));
                Prefs.setPref("OldLockEarphonesPref", Prefs.getBoolean("LockEarphonesPref", false));
                Prefs.setPref("OldLockSimCardPref", Prefs.getBoolean("LockSimCardPref", false));
                Prefs.setPref("LockChargerPref", true);
                Prefs.setPref("LockEarphonesPref", true);
                Prefs.setPref("LockSimCardPref", true);
                // Marks this sleep as one from a butler command; TAG_WAKE_UP and the store-hours
                // handlers clear the mark again.
                Prefs.setPref(PDec.SLEEP_FROM_BUTLER, true);
                PmHelper.Go2Sleep(appCxt);
            }
        }else if(msg.equals(TAG_SLEEP_SECURITY_OFF)){
            if(!Prefs.getBoolean(PDec.STORE_HOURS_ENABLED, true) | Prefs.getString(PDec.STORE_HOURS_SCHEDULE, "").equals("")){
                Prefs.setPref("OldLockChargerPref", Prefs.getBoolean("LockChargerPref", false));
                Prefs.setPref("OldLockEarphonesPref", Prefs.getBoolean("LockEarphonesPref", false));
                Prefs.setPref("OldLockSimCardPref", Prefs.getBoolean("LockSimCardPref", false));
                // Same steps as SleepSecON, but all three locks are forced off for the sleep.
                Prefs.setPref("LockChargerPref", false);
                Prefs.setPref("LockEarphonesPref", false);
                Prefs.setPref("LockSimCardPref",false);
                Prefs.setPref(PDec.SLEEP_FROM_BUTLER, true);
                PmHelper.Go2Sleep(appCxt);
            }
        }else if(msg.equals(TAG_SLEEP_KEEP_SETTINGS)){
            if(!Prefs.getBoolean(PDec.STORE_HOURS_ENABLED, true) | Prefs.getString(PDec.STORE_HOURS_SCHEDULE, "").equals("")){
                Prefs.setPref(PDec.SLEEP_FROM_BUTLER, true);
                sleepKeepSettings(appCxt);
            }
        }else if(msg.equals(TAG_SLEEP_KEEP_SETTINGS_STORE_HOURS)){
            // Runs without the store-hours guard, because this command comes from the store-hours
            // schedule itself.
            Prefs.setPref(PDec.SLEEP_FROM_BUTLER, false);
            // The next store-hours wake reboots once (TAG_WAKE_UP_STORE_HOURS).
            Prefs.setPref(PDec.START_REBOOT_EXECUTED, false);
            sleepKeepSettings(appCxt);
        }else if(msg.equals(TAG_WAKE_UP)){
            if(!Prefs.getBoolean(PDec.STORE_HOURS_ENABLED, true) | Prefs.getString(PDec.STORE_HOURS_SCHEDULE, "").equals("")){
                Prefs.setPref(PDec.SLEEP_FROM_BUTLER, false);
                wakeUp(appCxt);
            }
        }else if(msg.equals(TAG_WAKE_UP_STORE_HOURS)){
            // The reboot flag defaults to true, so a device that never stored it wakes without
            // rebooting. When the flag is false, it is set to true before the reboot, so the wake
            // after the restart finds it true and does not reboot again.
            if(KnoxHelper.hasKnoxLicense()){
                if(Prefs.getBoolean(PDec.START_REBOOT_EXECUTED, true)){
                    Prefs.setPref(PDec.SLEEP_FROM_BUTLER, false);
                    wakeUp(appCxt);
                }else{
                    Prefs.setPref(PDec.START_REBOOT_EXECUTED, true);
                    wakeUp(appCxt);
                    // In the reboot branches the sleep mark is left unchanged.
                    KnoxHelper.KnoxReboot(appCxt);
                }
            }else{
                // Without a Knox license, the reboot happens only when
                // PmHelper.mustRebootAtStoreHours allows it; otherwise this is a plain wake.
                if(PmHelper.mustRebootAtStoreHours()){
                    if(Prefs.getBoolean(PDec.START_REBOOT_EXECUTED, true)){
                        Prefs.setPref(PDec.SLEEP_FROM_BUTLER, false);
                        wakeUp(appCxt);
                    }else{
                        Prefs.setPref(PDec.START_REBOOT_EXECUTED, true);
                        wakeUp(appCxt);
                        PmHelper.executeReboot();
                    }
                }else{
                    Prefs.setPref(PDec.SLEEP_FROM_BUTLER, false);
                    wakeUp(appCxt);
                }
            }
        }else if(msg.equals(TAG_ENABLE_SECURITY)) {
            Prefs.setPref("LockChargerPref", true);
            Prefs.setPref("LockEarphonesPref", true);
            Prefs.setPref("LockSimCardPref", true);
        }else if(msg.equals(TAG_ENABLE_CHARGER_SECURITY)){
            Prefs.setPref("LockChargerPref", true);
        }else if(msg.equals(TAG_ENABLE_HEADPHONES_SECURITY)){
            Prefs.setPref("LockEarphonesPref", true);
        }else if(msg.equals(TAG_ENABLE_SIMCARD_SECURITY)){
            Prefs.setPref("LockSimCardPref", true);
        }else if(msg.equals(TAG_DISABLE_SECURITY)){
            Prefs.setPref("LockChargerPref", false);
            Prefs.setPref("LockEarphonesPref", false);
            Prefs.setPref("LockSimCardPref", false);
        } else if(msg.equals(TAG_DISABLE_CHARGER_SECURITY)){
            Prefs.setPref("LockChargerPref", false);
        } else if(msg.equals(TAG_DISABLE_HEADPHONES_SECURITY)){
            Prefs.setPref("LockEarphonesPref", false);
        }else if(msg.equals(TAG_DISABLE_SIMCARD_SECURITY)){
            Prefs.setPref("LockSimCardPref", false);
        }else if(msg.equals(TAG_UNLOCK) ){
            PmHelper.Unlock(appCxt);
        }else if(msg.equals(TAG_UPDATE)){
            PmHelper.UpdateApp(null, appCxt, false, false);
        }else if(msg.equals(TAG_UPDATE_AND_INSTALL)){
            PmHelper.UpdateApp(null, appCxt, true, true);
        }else if (msg.equals(TAG_UPDATE_AND_INSTALL_FROM_INTERVAL)){
            PmHelper.UpdateApp(null, appCxt, true, false);
        }else if(msg.equals(TAG_BATTERY_OVERHEAT_SLEEP)){
            // Saves the lock flags as the other sleeps do, so the later wake restores them.
            Prefs.setPref("OldLockChargerPref", Prefs.getBoolean("LockChargerPref", false));
            Prefs.setPref("OldLockEarphonesPref", Prefs.getBoolean("LockEarphonesPref", false));
            Prefs.setPref("OldLockSimCardPref", Prefs.getBoolean("LockSimCardPref", false));
            Prefs.setPref(PDec.SLEEP_FROM_BATTERY_LIMIT, true);
            long when = System.currentTimeMillis();
            // 1000 ms * 30 * 60 = 1,800,000 ms, so the wake-up alarm fires 30 minutes from now.
            long interval = 1000 * 30 * 60;  //timeinterval set here
            long triggerTime = when + interval;
            Intent globalSyncWake = new Intent(appCxt, AlarmWakeUpReceiver.class);
            // Request code 0 with the same receiver intent gives the same PendingIntent each time,
            // so a repeated overheat sleep replaces the pending alarm instead of adding a second
            // one.
            PendingIntent pendingIntentGlobalSync = PendingIntent.getBroadcast(appCxt, 0, globalSyncWake, 0);
            AlarmManager alarmManager = (AlarmManager)appCxt.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntentGlobalSync);
            PmHelper.Go2Sleep(appCxt);
        }else if(msg.equals(TAG_BATTERY_OVERHEAT_WAKE)){
            // Clears the overheat mark before waking so the device is not treated as still in a
            // battery-limit sleep.
            Prefs.setPref(PDec.SLEEP_FROM_BATTERY_LIMIT, false);
            wakeUp(appCxt);
        }else if(msg.equals(TAG_ENABLE_STORE_HOURS)) {
            // Enabling also clears the butler sleep mark, so the store-hours schedule takes over
            // from any earlier butler sleep.
            Prefs.setPref(PDec.STORE_HOURS_ENABLED, true);
            Prefs.setPref(PDec.SLEEP_FROM_BUTLER, false);
            DatabaseHandler db = DatabaseHandler.getInstance(appCxt);
            ArrayList<PmButlerOperation> pmButlerOperations = new ArrayList<>();
            // The four butler operations that the store-hours guard controls are loaded from the
            // database, and each stored timestamp is reset to "0".
            pmButlerOperations.add(db.getButlerOperation(TAG_SLEEP_KEEP_SETTINGS));
            pmButlerOperations.add(db.getButlerOperation(TAG_SLEEP_SECURITY_OFF));
            pmButlerOperations.add(db.getButlerOperation(TAG_SLEEP_SECURITY_ON));
            pmButlerOperations.add(db.getButlerOperation(TAG_WAKE_UP));
            for(PmButlerOperation op : pmButlerOperations){
                op._Timestamp = "0";
                db.updateButlerOperation(op);
            }
        }else if(msg.equals(TAG_DISABLE_STORE_HOURS)){
            // Unlike enabling, disabling leaves the butler sleep mark as it is, and resets the
            // same four operations the same way.
            Prefs.setPref(PDec.STORE_HOURS_ENABLED, false);
            DatabaseHandler db = DatabaseHandler.getInstance(appCxt);
            ArrayList<PmButlerOperation> pmButlerOperations = new ArrayList<>();
            pmButlerOperations.add(db.getButlerOperation(TAG_SLEEP_KEEP_SETTINGS));
            pmButlerOperations.add(db.getButlerOperation(TAG_SLEEP_SECURITY_OFF));
            pmButlerOperations.add(db.getButlerOperation(TAG_SLEEP_SECURITY_ON));
            pmButlerOperations.add(db.getButlerOperation(TAG_WAKE_UP));
            for(PmButlerOperation op : pmButlerOperations){
                op._Timestamp = "0";
                db.updateButlerOperation(op);
            }
        }
    }
}
