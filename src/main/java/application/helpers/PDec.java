/*
 * Holds the key strings under which app settings are stored through Prefs, plus small nested
 * helpers that read and write two of those entries. Mode keeps one string under the key "Mode" and
 * tests it against five fixed values, so switching state is just overwriting that entry.
 * TvAdvisorPrefs stores a selected id under TVADVISOR_SELECTED and can look that id up in a list
 * of groups by DeviceID. Alarms and HDMI_IN only group further key names and string defaults. PDec
 * itself keeps no values; every getter reads Prefs at the moment it is called.
 */
package application.helpers;

import application.classlib.Apps.TvAdvisor.TvAdvisorGroup;

import java.util.ArrayList;

public class PDec{
    /**
     * The quoted string, not the field name, is what Prefs uses as the key, and several differ in
     * spelling or case from their field (for example "FirstInstall" or "LogedIn"). Changing a
     * string here would leave values saved under the old key unread.
     */
    public static String HAS_DEFAULT_CONTENT="hasDefaultContent";
    public static String ASK_FOR_ADMIN="ASK_FOR_ADMIN";//See if the user has been asked for admin prems yet
    public static String VIDEO_AUTO_HIDE="VideoAutoHide";
    public static String CURRENT_MEDIA_PATH="currentMediaPath";
    public static String CURRENT_VERSION_CODE="CurrentVersionCode";
    public static String DOWNLOADED_V_CODE="downloadedVersionCode";
    public static String VIDEO_ERROR_NOTIF="VideoErrorNotification";
    public static String DISABLE_WEB_VIEW_URL_LOAD = "DisableWebViewUrlLoad";
    public static String OLD_SCREEN_OFF_TIME="OldScreenOffTime";
    public static String RESTART_APP_DAYTIME="RESTART_APP_DAYTIME";
    public static String TEXTURE_VIEW_VIDEO="TextureViewVideo";
    public static String OLD_VERSION_CODE="OldVersionCode";
    public static String IS_FIRST_INSTALL="FirstInstall";
    public static String HAS_2_START_MUSIC="Has2StartMusic";
    public static String EXCEPTION_MSG="CustomExceptionMsg";
    public static String RESTART_FROM_CRASH="RESTART_FROM_CRASH";
    public static String CLOSED_FROM_CRASH="ClosedFromCrash";
    public static String ORIENT_PREF="OrientationPref";
    public static String HIDE_MEDIA_CONTROLLER="HideMediaController";
    public static String UNLOCK_MODE="UnlockModePref";
    public static String STRETCH_IMAGES="StretchImages";
    public static String STRIP_DEVICE_TYPE="StripDeviceType";
    public static String RETURN_TIME="ReturnTime";
    public static String BATTERY_TEMP_MAX="BatteryTempMax";
    public static String PMLOG="PmLog";
    public static String PMLOG_COUNTER="PmLogCounter";
    public static String INTERNET_AUTO_CONNECT="InternetAutoConnect";
    public static String MOBILEDATA_AUTO_CONNECT="MOBILEDATA_AUTO_CONNECT";
    public static String REBOOT_EXECUTED="REBOOT_EXECUTED";
    public static String START_REBOOT_EXECUTED="START_REBOOT_EXECUTED";
    public static String APP_LAST_RESTART="APP_LAST_RESTART";
    public static String IN_ASKME="IN_ASKME";
    public static String SLEEP_FROM_BUTLER="SLEEP_FROM_BUTLER";
    public static String STORE_HOURS_ENABLED="storeHoursEnabled";
    public static String STORE_HOURS_SCHEDULE="storeHoursSchedule";
    public static String TVADVISOR_SELECTED="TVADVISOR_SELECTED";
    public static String ACTIVE_TV_ADVISOR="ACTIVE_TV_ADVISOR";
    public static String REBOOT_STORE_HOURS = "REBOOT_STORE_HOURS";
    public static String SLEEP_FROM_BATTERY_LIMIT="SLEEP_FROM_BATTERY_LIMIT";
    public static String TVADVISOR_MODE="TVADVISOR_MODE";
    public static String TVADVISOR_BLUETOOTH="TVADVISOR_BLUETOOTH";
    public static String DEVICE_STATE_LOG_PREFS="DEVICE_STATE_LOG_PREFS";
    public static String LAST_STATE_CHECK="LAST_STATE_CHECK";
    public static String VIDEO_WALL_TILE="VIDEO_WALL_TILE";
    public static String KIOSK_MODE="KIOSK_MODE";
    public static String SYNCHRONIZING="Synchronizing";
    public static String SLEEPING="Sleeping";
    public static String DEVICE_SERVER_INTERVAL="DeviceServerInterval";
    public static String INTERVAL_DATA_PREFS = "INTERVAL_DATA_PREFS";
    public static String OVERLAY_CORNER = "OVERLAY_CORNER"; //Corner selection
    public static String OVERLAY_DEVICEID = "OVERLAY_DEVICEID";
    public static String LAST_BATTERY_LEVEL="LAST_BATTERY_LEVEL";
    public static String LAST_BATTERY_TEMP="LAST_BATTERY_TEMP";
    public static String LAST_BATTERY_STATE="LAST_BATTERY_STATE";
    public static String UP_TIME="UP_TIME";// Device uptime
    public static String LAST_CRASH_MILLIS="LAST_CRASH_MILLIS";
    public static String SERVER_TIME="SERVER_TIME";
    public static String TVADVISOR_WINDOW_UL="TVADVISOR_WINDOW_UL";
    public static String LOGED_IN="LogedIn";
    public static String PRODUCT_SELECTED="PRODUCT_SELECTED";
    public static String MEDIA_PATHS="MEDIA_PATHS";
    public static String PLAYME_MODE="PLAYME_MODE";
    public static String PLAYME_FILES_SEND="PLAYME_FILES_SEND";
    public static String STREAM_SERVER_IP="STREAM_SERVER_IP";
    public static String PICKUP_RETURN_TIME="PICKUP_RETURN_TIME";
    public static String PICKUP_SENSITIVITY="PICKUP_SENSITIVITY";
    public static String PM_TV_BOX="PM_TV_BOX";
    public static String LAST_SYNC_TIMESTAMP_TEMP="LAST_SYNC_TIMESTAMP_TEMP";
    public static String LAST_SYNC_TIMESTAMP="LAST_SYNC_TIMESTAMP";
    public static String CAMERA_FROM_HTML_RETURN_TIME_CHANGE="CAMERA_FROM_HTML_RETURN_TIME_CHANGE";
    public static String CAMERA_FROM_HTML_HTML_RELOAD="CAMERA_FROM_HTML_HTML_RELOAD";
    public static String CAMERA_FROM_HTML_IMG_FOLDER="CAMERA_FROM_HTML_IMG_FOLDER";
    public static String CAMERA_FROM_HTML_IMG_FOLDER_FINAL="CAMERA_FROM_HTML_IMG_FOLDER_FINAL";
    public static String IGNORE_LOCAL_SERVER="IGNORE_LOCAL_SERVER";
    public static String BTNS_AUTO_HIDE="BtnsAutoHide";
    public static String APP_LAST_VERSION="AppLastVersion";
    public static String CLEAR_DEVICE_AFTER_TRYME="CLEAR_DEVICE_AFTER_TRYME";
    public static String ENABLE_RESTART_PM="ENABLE_RESTART_PM";
    public static String SYNC_POLICY="SYNC_POLICY";
    public static String CEC_STATUS="CEC_STATUS";
    public static String INTERVAL_SCREENSHOT="INTERVAL_SCREENSHOT";
    public static String CURRENT_LOCATION="CURRENT_LOCATION";// current location string
    public static String SCREENSHOT_CNTNAME="SCREENSHOT_CNTNAME";
    public static String CELL_SIGNAL_STRENGTH ="CELL_SIGNAL_STRENGTH" ;
    public static String BLOCK_PLAYSTORE="BlockPlayStore";
    public static String BLOCK_BROWSERS="BlockBrowsers";
    public static String BLOCK_SETTINGS="BlockSettings";
    public static String BLOCK_CAMERA="BlockCamera";
    public static String VW_VIEW_TOP_MARGIN="VW_VIEW_TOP_MARGIN";
    public static String VW_VIEW_LEFT_MARGIN="VW_VIEW_LEFT_MARGIN";
    public static String VW_CANVAS_HEIGHT="VW_CANVAS_HEIGHT";
    public static String VW_CANVAS_WIDTH="VW_CANVAS_WIDTH";
    public static String PLAYME_BLUETOOTH_BINDS="PLAYME_BLUETOOTH_BINDS";
    /**
     * This is the only key in the outer list declared final; the other outer keys are plain static
     * fields, so any code reassigning one changes the key used by every later Prefs call.
     */
    public static final String PLAYME_BLUETOOTH_BINDS_SET="PLAYME_BLUETOOTH_BINDS_SET";
    public static String FULL_DEVICE_LOCK="FULL_DEVICE_LOCK";
    public static String FIRST_SERVICE_RUN_AFTER_LOGIN="FIRST_SERVICE_RUN_AFTER_LOGIN";
    public static String OVERLAY_LAST_CORNER_CHANGE="OVERLAY_LAST_CORNER_CHANGE";
    public static String OVERLAY_LAST_CORNER_POINT="OVERLAY_LAST_CORNER_POINT";
    public static String LOCK_DROP_DOWN="LOCK_DROP_DOWN";
    public static String LOCK_DEVICE_RUNNING="LOCK_DEVICE_RUNNING";
    public static String SHOW_PERMIT_USAGE_ACCESS_DIALOG="SHOW_PERMIT_USAGE_ACCESS_DIALOG";
    public static String LOG_TRY_ME_SESSIONS="LOG_TRY_ME_SESSIONS";
    public static String LOG_PROOF_OF_PLAY="LOG_PROOF_OF_PLAY";
    public static String PREFS_TABLE_INIT_VALUES_INSERTED="PREFS_TABLE_INIT_VALUES_INSERTED";
    public static String ENABLE_LOCAL_VIDEO_WALL="ENABLE_LOCAL_VIDEO_WALL";
    public static String SYNC_LOCALLY="SYNC_LOCALLY";
    public static String SYNC_LOCAL_TRIES="SYNC_LOCAL_TRIES";
    public static String UPDATE_POLICY="UPDATE_POLICY";
    public static String UPDATE_LOCAL_TRIES="UPDATE_LOCAL_TRIES";

    /**
     * The five constants below are distinct strings stored in one entry, so at most one of the isX
     * checks can be true at a time, and each setX replaces whatever state was there before.
     */
    public static class Mode {
        public static final String MODE = "Mode";
        public static final String SHOW = "Show";
        public static final String UNLOCKED = "Unlocked";
        /**
         * NONE is the same empty string that getMode passes as its default, so isNone also holds
         * whenever Prefs yields that default rather than a stored value.
         */
        public static final String NONE = "";
        public static final String PROTECTION = "Protection";
        public static final String CLOSED = "Closed";

        /**
         * Every isX method calls equals on this result, so it relies on getting a string back; the
         * "" default is what maps a missing entry onto NONE.
         */
        public static String getMode() {
            return Prefs.getString(MODE, "");
        }

        /**
         * Any string is accepted, not just the constants. Storing, say, "show" in lower case would
         * make every isX return false, because the comparisons are exact and case-sensitive.
         */
        public static void setMode(String mode) {
            Prefs.setPref(MODE, mode);
        }

        /**
         * Exact match against "Show"; any other stored text, including a different case, gives
         * false.
         */
        public static boolean isShow() {
            if (getMode().equals(SHOW)) {
                return true;
            } else {
                return false;
            }
        }

        public static void setShow() {
            setMode(SHOW);
        }

        /**
         * Same test as the others, just written with the class name and a single return path.
         */
        public static boolean isUnlocked() {
            if (Mode.getMode().equals(UNLOCKED)) {
                return true;
            }
            return false;
        }

        public static void setUnlocked() {
            setMode(UNLOCKED);
        }

        /**
         * True both after setNone and when getMode falls back to its "" default.
         */
        public static boolean isNone() {
            if (getMode().equals(NONE)) {
                return true;
            } else {
                return false;
            }
        }

        public static void setNone() {
            setMode(NONE);
        }

        /**
         * Exact, case-sensitive match against "Protection".
         */
        public static boolean isProtection() {
            if (getMode().equals(PROTECTION)) {
                return true;
            } else {
                return false;
            }
        }

        public static void setProtection() {
            setMode(PROTECTION);
        }

        /**
         * Exact, case-sensitive match against "Closed".
         */
        public static boolean isClosed() {
            if (getMode().equals(CLOSED)) {
                return true;
            } else {
                return false;
            }
        }

        public static void setClosed() {
            setMode(CLOSED);
        }
    }

    /**
     * Keeps the chosen group id under the TVADVISOR_SELECTED key; it has no link to any list, so
     * resolving the id into a group is left to findById.
     */
    public static class TvAdvisorPrefs{
        public static String getSelectedId(){
            return Prefs.getString(TVADVISOR_SELECTED,"");
        }
        /**
         * Reads the same entry as getSelectedId and is true for any non-empty id. That includes
         * one absent from the current list, so findById can still return null after this returns
         * true.
         */
        public static boolean hasSelected(){
            return !Prefs.getString(TVADVISOR_SELECTED,"").equals("");
        }
        public static void setSelectedId(String id){
            Prefs.setPref(TVADVISOR_SELECTED,id);
        }
        /**
         * Linear scan that returns the first group whose DeviceID matches id once both are
         * lower-cased. For example, id "AB12" matches DeviceID "ab12". Groups with a null DeviceID
         * are skipped, and null comes back when nothing matches or the list is empty.
         */
        public static TvAdvisorGroup findById(ArrayList<TvAdvisorGroup> list,String id){
            for(TvAdvisorGroup group:list){
                // id.toLowerCase() runs only after a non-null DeviceID is found. A null id
                // therefore returns null for an empty list or an all-null list, but throws
                // NullPointerException at the first group with a DeviceID.
                if (group.DeviceID!=null&&group.DeviceID.toLowerCase().equals(id.toLowerCase())){
                    return group;
                }
            }
            return null;
        }
    }
    /**
     * An inner (non-static) class, yet it holds only compile-time constants, so they are read as
     * PDec.Alarms.X without any instance. Each LOCK_ key has a matching OLD_ key with the same
     * suffix.
     */
    public class Alarms{
        public static final String SIMCARD_ALARMING="SimCardAlarming";
        public static final String HEADSET_ALARMING="HeadsetAlarming";
        public static final String CHARGER_ALARMING="ChargerAlarming";
        public static final String ALARMING="Alarming";
        public static final String LOCK_HEADSET="LockEarphonesPref";
        public static final String OLD_LOCK_HEADSET="OldLockEarphonesPref";
        public static final String LOCK_CHARGER="LockChargerPref";
        public static final String OLD_LOCK_CHARGER="OldLockChargerPref";
        public static final String LOCK_SIMCARD="LockSimCardPref";
        public static final String OLD_LOCK_SIMCARD="OldLockSimCardPref";
    }
    /**
     * Pairs each key name with a *_DEFAULT sharing its stem. Every default is a String, not a
     * number, so callers must parse it; for example "30" would go through Integer.parseInt to get
     * 30.
     */
    public static class HDMI_IN{
        public static final String VIDEO_SIZE_DEFAULT =  "0";
        public static final String VIDEO_FRAMERATE_DEFAULT = "30";
        public static final String VIDEO_BITRATE_DEFAULT = "10000000";
        public static final String AUDIO_BITRATE_DEFAULT = "44100";
        public static final String AUDIO_CHANNELS_DEFAULT = "2";
        /**
         * The key strings are plain names with no prefix, so they share one namespace with every
         * other key passed to Prefs.
         */
        public static final String VIDEO_SIZE =  "VIDEO_SIZE";
        public static final String VIDEO_FRAMERATE = "VIDEO_FRAMERATE";
        public static final String VIDEO_BITRATE = "VIDEO_BITRATE";
        public static final String AUDIO_BITRATE = "AUDIO_BITRATE";
        public static final String AUDIO_CHANNELS = "AUDIO_CHANNELS";
    }

}
