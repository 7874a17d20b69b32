/*
 * Records device state over time as a chain of database rows, each with a from and a to time. A
 * Handler re-posts a runnable every INTERVAL. Each pass runs in an AsyncTask, gathers the current
 * state into the shared StateLogData, compares it with the last stored row, and then does one of
 * three things: leaves that row open, closes it and opens a new one, or, after a long gap,
 * back-fills rows for the missed period split at store-hours boundaries. Passes are scheduled only
 * once start is called with enabled prefs, and handleStatesFromService stores new prefs and
 * restarts or stops the loop. The time of each pass is saved as LAST_STATE_CHECK, and both the gap
 * check and start's first delay read it.
 */
package application.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import application.classlib.DatabaseHandler;
import application.classlib.DeviceStateLog;
import application.classlib.DeviceStateLogJson;
import application.classlib.DeviceStateLogPrefs;
import application.classlib.StoreHoursDay;
import application.classlib.StoreHoursJsonDb;
import application.classlib.StoreHoursTime;
import application.productmedev.MediaActivity;
import application.productmedev.MyApplication;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DeviceStateLogHelper {

    /**
     * Built lazily by getInstance from the first Context passed; contexts passed on later calls
     * are ignored.
     */
    private static DeviceStateLogHelper mInstance;

    //declare variables
    Context context;
    //time variables
    private long INTERVAL = 120000;         //2minutes
    /**
     * start overwrites both defaults: TIME_WINDOW takes the configured Interval and INTERVAL
     * becomes two thirds of it, so passes run more often than the window; e.g. Interval 180000
     * gives INTERVAL 120000, the same as these defaults.
     */
    private long TIME_WINDOW = 180000;      //3minutes
    /**
     * Once the open row is this old, a new row starts even with no state change, provided the time
     * window has also passed.
     */
    private long halfDayInMillis = 43200000L;

    //handlers
    private Handler workHandler = new Handler();
    //state data
    private StateLogData sld;
    /**
     * Database singleton fetched in the constructor; every read and write of a pass goes through
     * it.
     */
    private DatabaseHandler db;

    //inner classes
    private class StateLogData {
        /**
         * Snapshot refilled in place by loadStateLogData at the start of each pass and read by
         * that same pass.
         */
        boolean sleepFromBattery;
        boolean inStoreHours;
        boolean show;
        boolean hasInternet;
        boolean batteryState;
        Integer batteryLevel;
        Integer batteryTemp;
        Integer CecStatus;

        /**
         * Values saved by the previous pass, or the current reading when none was saved; only
         * back-filled rows use them.
         */
        boolean batteryStateBeforeClose;
        Integer batteryLevelBeforeClose;
        Integer batteryTempBeforeClose;
    }

    /**
     * A moment in time with PointState 1 for in store hours and 0 otherwise, as built by
     * getStoreHoursTimePointsForPeriod.
     */
    private class StoreHoursTimePoint {
        Long PointMillis;
        int PointState;

        StoreHoursTimePoint(Long PointMillis, int PointState) {
            this.PointMillis = PointMillis;
            this.PointState = PointState;
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private DeviceStateLogHelper(Context context) {
        this.context = context;
        this.db = DatabaseHandler.getInstance(this.context);
    }

    public static DeviceStateLogHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DeviceStateLogHelper(context);
        }
        return mInstance;
    }

    /**
     * One pass of the logger, posted on the Looper of the thread that created the Handler field.
     */
    private final Runnable doWorkRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself before doing any work, so the schedule continues every INTERVAL even
            // when the background task throws; stop removes this pending post.
            workHandler.postDelayed(doWorkRunnable, INTERVAL);
            // The database work and the possible three-second wait in getShow run off the handler
            // thread; onPostExecute does nothing.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // While no user is logged in, nothing is logged and LAST_STATE_CHECK is
                        // not updated.
                        if (MyApplication.loggedIn()) {
                            long current = PmHelper.GetTimeInMillisNowLong();
                            long serverTime = Prefs.getLong(PDec.SERVER_TIME, 0);

                            //Only log when the current time is past the reference time
                            Boolean okToLog = current > 1561928400000L;
                            // Once a server time has been stored, the bar becomes that server time
                            // minus a fixed offset, so a device clock well behind the server's
                            // stops logging.
                            if (serverTime > 1561928400000L) {
                                Long threshold = serverTime - 18000000L;
                                okToLog = current > threshold;
                            }

                            if (okToLog) {
                                // elapsedRealtime counts milliseconds since boot. If the uptime is
                                // no longer than the gap since the last pass, the device booted
                                // after that pass; back-filled rows then get powerOn false and
                                // logRunning true, otherwise powerOn true and logRunning false.
                                long realTimeNow = SystemClock.elapsedRealtime();
                                long lastStateCheck = Prefs.getLong(PDec.LAST_STATE_CHECK, 0);
                                // A LAST_STATE_CHECK of 0, meaning no pass has saved a time, makes
                                // this gap equal to the whole current time, which counts as
                                // skipped.
                                long systemTimeSinceLastPass = current - lastStateCheck;

                                boolean equalTimings = realTimeNow <= systemTimeSinceLastPass;
                                boolean ahead = realTimeNow > systemTimeSinceLastPass;
                                // A pass counts as skipped when more than INTERVAL plus one second
                                // has passed since the last one; e.g. with INTERVAL 120000, a gap
                                // of 121001 ms.
                                boolean skipped = systemTimeSinceLastPass > INTERVAL + 1000;

                                //Get last Device State Log
                                DeviceStateLog lastDeviceStateLog = db.getLastDeviceStateLog();
                                // True only when the table holds no row at all.
                                boolean dbEmpty = !(lastDeviceStateLog != null);

                                //load state log data
                                loadStateLogData(current);

                                //Booleans
                                boolean differentStorehoursLog = false;
                                boolean lastLogAfterTimeWindow = false;
                                long timeFromLastDeviceStateLogStart = 0;

                                //if record count is 0 insert new entry
                                if (dbEmpty) {
                                    // The very first row is opened with no to date, and powerOn
                                    // and logRunning are true.
                                    createDeviceStateLog(
                                            current, null, sld.show, sld.hasInternet, true,
                                            true, sld.inStoreHours, sld.sleepFromBattery,
                                            sld.batteryState, sld.batteryLevel, sld.batteryTemp,
                                            sld.CecStatus);
                                } else {
                                    //Need to check confitions
                                    //Check time window
                                    timeFromLastDeviceStateLogStart = current - Long.valueOf(lastDeviceStateLog._FromDate);
                                    // A row is never closed until it has been open longer than
                                    // TIME_WINDOW, so changes within one window are merged into
                                    // the row already open.
                                    if (timeFromLastDeviceStateLogStart > TIME_WINDOW) {
                                        lastLogAfterTimeWindow = true;
                                    }

                                    //check state change
                                    if (lastDeviceStateLog._Show != sld.show ||
                                            lastDeviceStateLog._SleepFromBattery != sld.sleepFromBattery ||
                                            lastDeviceStateLog._InStoreHours != sld.inStoreHours ||
                                            timeFromLastDeviceStateLogStart >= halfDayInMillis) {

                                        // Only show, battery sleep and store-hours state split
                                        // rows, along with the half-day age limit; changes in
                                        // internet, battery level, temperature or CEC status do
                                        // not.
                                        differentStorehoursLog = true;
                                    }
                                }

                                // With rows present, nothing happens unless the window has passed
                                // and either the state changed or the pass was skipped. A normal
                                // pass closes the open row at current and opens a new one. A
                                // skipped pass acts only if the gap also exceeds TIME_WINDOW, so a
                                // gap between INTERVAL+1000 and TIME_WINDOW leaves the rows
                                // untouched.
                                if (!dbEmpty) {
                                    if (lastLogAfterTimeWindow && (differentStorehoursLog || skipped)) {
                                        if (skipped) {
                                            if (systemTimeSinceLastPass > TIME_WINDOW) {
                                                //Update latest _ToDate to the end of the last time window
                                                Boolean skippedWindow = systemTimeSinceLastPass >= (TIME_WINDOW * 2);
                                                if (skippedWindow) {
                                                    lastDeviceStateLog._ToDate = String.valueOf(lastStateCheck + TIME_WINDOW);
                                                    db.updateDeviceStateLog(lastDeviceStateLog);

                                                    //Create new statelog
                                                    long lowerLimit = lastStateCheck + TIME_WINDOW;
                                                    long upperLimit = current;
                                                    // The points run from lowerLimit through each
                                                    // store-hours start or finish before current, and
                                                    // end at current; each consecutive pair becomes one
                                                    // row, so n points give n-1 rows.
                                                    ArrayList<StoreHoursTimePoint> pointList = getStoreHoursTimePointsForPeriod(lowerLimit, upperLimit);
                                                    for (StoreHoursTimePoint s :
                                                            pointList) {
                                                        // StoreHoursTimePoint does not override equals, so
                                                        // indexOf finds s by identity. The last point only
                                                        // serves as the end of the row before it.
                                                        if (pointList.indexOf(s) < pointList.size() - 1) {
                                                            StoreHoursTimePoint nextPoint = pointList.get(pointList.indexOf(s) + 1);
                                                            boolean storeHours = s.PointState != 0;
                                                            // Back-filled rows record no show, no internet, no
                                                            // battery sleep and CEC status 0, together with the
                                                            // battery values saved by the previous pass.
                                                            createDeviceStateLog(
                                                                    s.PointMillis, nextPoint.PointMillis, false,
                                                                    false, !equalTimings, !ahead, storeHours,
                                                                    false, sld.batteryStateBeforeClose,
                                                                    sld.batteryLevelBeforeClose, sld.batteryTempBeforeClose, 0);
                                                        }
                                                    }
                                                } else {
                                                    // A gap between one and two windows simply extends
                                                    // the open row up to current before the new row
                                                    // opens.
                                                    lastDeviceStateLog._ToDate = String.valueOf(current);
                                                    db.updateDeviceStateLog(lastDeviceStateLog);
                                                }

                                                //Create new log regarding current check
                                                createDeviceStateLog(
                                                        current, null, sld.show, sld.hasInternet, true,
                                                        true, sld.inStoreHours, sld.sleepFromBattery,
                                                        sld.batteryState, sld.batteryLevel, sld.batteryTemp,
                                                        sld.CecStatus);
                                            }
                                        } else {
                                            //Update last entry setting _toDate
                                            lastDeviceStateLog._ToDate = String.valueOf(current);
                                            // The closed row ends exactly where the new row
                                            // begins, so consecutive rows leave no gap.
                                            db.updateDeviceStateLog(lastDeviceStateLog);

                                            //Create new log
                                            createDeviceStateLog(
                                                    current, null, sld.show, sld.hasInternet, true,
                                                    true, sld.inStoreHours, sld.sleepFromBattery,
                                                    sld.batteryState, sld.batteryLevel, sld.batteryTemp,
                                                    sld.CecStatus);
                                        }
                                    }
                                }
                                //update SharedPrefs setting LAST_STATE_CHECK
                                Prefs.setPref(PDec.LAST_STATE_CHECK, current);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure is logged and swallowed. The next pass is already posted,
                        // and LAST_STATE_CHECK keeps its older value, so that pass sees a longer
                        // gap.
                        MyExceptionHandler.logException(e, "DEVICE_STATE_LOG", context);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                }
            }.execute();
        }
    };

    //public methods
    public void start(DeviceStateLogPrefs deviceStateLogPrefs) {
        //STOP RUNNING TASKS
        if (workHandler != null) {
            // Removing the pending post first means a repeated call to start replaces the
            // scheduled pass rather than starting a second chain.
            workHandler.removeCallbacks(doWorkRunnable);
        }
        if (deviceStateLogPrefs != null) {
            //set variables
            if (deviceStateLogPrefs.Enabled) {
                // Long division; e.g. Interval 300000 gives INTERVAL 200000.
                TIME_WINDOW = deviceStateLogPrefs.Interval;
                INTERVAL = TIME_WINDOW * 2 / 3;
                //check last time called here and set delay accordingly
                long lastTimeRan = Prefs.getLong(PDec.LAST_STATE_CHECK, 0);
                // Zero means no pass has saved its time yet.
                if (lastTimeRan == 0) {
                    //first run, start after a short delay
                    workHandler.postDelayed(doWorkRunnable, 1000);
                } else {
                    long now = PmHelper.GetTimeInMillisNowLong();
                    long justPassed = now - lastTimeRan;
                    // Times the first pass to fall INTERVAL after the last saved one; e.g. a last
                    // pass 50000 ms ago with INTERVAL 120000 gives 70000. A saved time later than
                    // now makes the delay exceed INTERVAL, and an overdue pass runs after one
                    // second.
                    long delay = INTERVAL - justPassed;
                    if (delay > 0) {
                        workHandler.postDelayed(doWorkRunnable, delay);
                    } else {
                        workHandler.postDelayed(doWorkRunnable, 1000);
                    }
                }
            } else {
                // Disabled or missing prefs only cancel the pending pass; the stored settings are
                // not changed.
                stop();
            }
        } else {
            stop();
        }
    }

    public void stop() {
        //Stop all running task related to class
        if (workHandler != null) {
            // Removes only the pending post; a pass whose AsyncTask has already started still
            // finishes.
            workHandler.removeCallbacks(doWorkRunnable);
        }
    }

    /**
     * Acts only when Enabled or Interval differs from the stored prefs, so identical settings
     * leave the running schedule alone. Null or empty JSON parses as disabled with Interval 0.
     */
    public void handleStatesFromService(String deviceStateLogPrefsJSON) {
        DeviceStateLogPrefs dslp = getPrefsFromString(deviceStateLogPrefsJSON);
        DeviceStateLogPrefs storedPrefs = getPrefs();
        if (dslp.Enabled != storedPrefs.Enabled || dslp.Interval != storedPrefs.Interval) {
            if (dslp.Enabled) {
                stop();
                // Saved before start so that getPrefs returns the new values from here on.
                Prefs.setPref(PDec.DEVICE_STATE_LOG_PREFS, deviceStateLogPrefsJSON);
                start(dslp);
            } else {
                stop();
                // Saving the disabled prefs lets later comparisons see that the loop is off.
                Prefs.setPref(PDec.DEVICE_STATE_LOG_PREFS, deviceStateLogPrefsJSON);
            }
        }
    }

    /**
     * Falls back to a disabled default with Interval 0 when nothing is stored or the stored JSON
     * is the literal null, so callers never receive null.
     */
    public DeviceStateLogPrefs getPrefs() {
        String deviceStateLogPrefsJson = Prefs.getString(PDec.DEVICE_STATE_LOG_PREFS, "");
        DeviceStateLogPrefs deviceStateLogPrefs = null;
        if (deviceStateLogPrefsJson != null && !deviceStateLogPrefsJson.equals("")) {
            deviceStateLogPrefs = new Gson().fromJson(deviceStateLogPrefsJson, DeviceStateLogPrefs.class);
        }
        if (deviceStateLogPrefs == null) {
            deviceStateLogPrefs = new DeviceStateLogPrefs();
            deviceStateLogPrefs.Enabled = false;
            deviceStateLogPrefs.Interval = 0;
        }
        return deviceStateLogPrefs;
    }

    /**
     * Same parsing and fallback as getPrefs, applied to the given string instead of the stored
     * one.
     */
    public DeviceStateLogPrefs getPrefsFromString(String deviceStateLogPrefsJson) {
        DeviceStateLogPrefs deviceStateLogPrefs = null;
        if (deviceStateLogPrefsJson != null && !deviceStateLogPrefsJson.equals("")) {
            deviceStateLogPrefs = new Gson().fromJson(deviceStateLogPrefsJson, DeviceStateLogPrefs.class);
        }
        if (deviceStateLogPrefs == null) {
            deviceStateLogPrefs = new DeviceStateLogPrefs();
            deviceStateLogPrefs.Enabled = false;
            deviceStateLogPrefs.Interval = 0;
        }
        return deviceStateLogPrefs;
    }

    //private methods
    private void createDeviceStateLog(
            Long from, Long to, boolean show, boolean hasInternet, boolean powerOn,
            boolean logRunning, boolean inStoreHours, boolean sleepFromBattery,
            boolean batteryState, Integer batteryLevel, Integer batteryTemp, Integer CecStatus) {
        //Create new log
        DeviceStateLog newEntry = new DeviceStateLog();
        // Company, branch and device are read at insert time, so back-filled rows also carry the
        // current user's and device's values.
        newEntry._CompanyID = MyApplication.getPmUser()._CompanyID;
        newEntry._BranchID = MyApplication.getPmUser()._BranchID;
        newEntry._DeviceID = MyApplication.getDevice()._ID;
        // Times are stored as decimal strings of epoch milliseconds; a null to leaves the row open
        // until a later pass sets _ToDate.
        newEntry._FromDate = String.valueOf(from);
        if (to != null) {
            newEntry._ToDate = String.valueOf(to);
        } else {
            newEntry._ToDate = null;
        }
        newEntry._Show = show;
        newEntry._HasInternet = hasInternet;
        newEntry._PowerOn = powerOn;
        newEntry._LogRunning = logRunning;
        newEntry._InStoreHours = inStoreHours;
        newEntry._SleepFromBattery = sleepFromBattery;
        newEntry._BatteryState = batteryState;
        newEntry._BatteryLevel = batteryLevel;
        newEntry._BatteryTemp = batteryTemp;
        newEntry._CecStatus = CecStatus;

        db.addDeviceStateLog(newEntry);
    }

    /**
     * True only when the device lock is not running, the mode is show, and the media activity
     * reports an active show. A first negative answer is asked again once after three seconds,
     * which blocks the calling background thread; any exception yields false.
     */
    private boolean getShow() {
        //get show
        boolean show = false;
        try {
            boolean lockDevice = Prefs.getBoolean(PDec.LOCK_DEVICE_RUNNING, false);
            boolean isInShowMode = PDec.Mode.isShow();
            boolean activeShow = false;
            if (MediaActivity.inst != null) {
                activeShow = MediaActivity.inst.getShowDetailsForStateLogs();
                if (!activeShow) {
                    //we need to wait a few seconds
                    Thread.sleep(3000);
                    activeShow = MediaActivity.inst.getShowDetailsForStateLogs();
                }
            }
            if (!lockDevice && isInShowMode && activeShow) {
                show = true;
            }
        } catch (Exception ignored) {
        }
        return show;
    }

    /**
     * Within hours only when the previous boundary is a start and the next one is a finish. Every
     * other pairing, as well as having no schedule or an empty JSON string, gives false.
     */
    private boolean iAmInStoreHours(long currentTime) {
        boolean inStoreHours = false;
        if (StoreHoursHelper.hasStoreHours()) {
            Gson gson = new Gson();
            String storeHoursJson = Prefs.getString(PDec.STORE_HOURS_SCHEDULE, "");
            if (!storeHoursJson.equals("")) {
                //we now have the store hours we can do something
                StoreHoursJsonDb storeHoursJsonDb = gson.fromJson(storeHoursJson, StoreHoursJsonDb.class);
                // Each lookup scans up to eight days of the weekly schedule.
                TimePoint previous = findNearestTime(StoreHoursHelper.TAG_PREVIOUS, storeHoursJsonDb, currentTime);
                TimePoint next = findNearestTime(StoreHoursHelper.TAG_NEXT, storeHoursJsonDb, currentTime);

                // Just after a start and before a finish, the device is within the opening hours
                // of the schedule; between a finish and the next start, and in any other state
                // combination, it is not.
                if (previous.nearestState == StoreHoursHelper.TIME_TYPE_START && next.nearestState == StoreHoursHelper.TIME_TYPE_FINISH) {
                    inStoreHours = true;
                } else if (previous.nearestState == StoreHoursHelper.TIME_TYPE_FINISH && next.nearestState == StoreHoursHelper.TIME_TYPE_START) {
                    inStoreHours = false;
                }
            }
        }
        return inStoreHours;
    }

    /**
     * Must run before the branches that read sld in the same pass. Each battery value is read, the
     * previously saved value becomes its before-close value, and then the current one is saved, so
     * before-close holds the reading from the previous pass.
     */
    private void loadStateLogData(Long current) {
        if (sld == null) {
            sld = new StateLogData();
        }
        sld.sleepFromBattery = Prefs.getBoolean(PDec.SLEEP_FROM_BATTERY_LIMIT, false);
        //get in store hours
        sld.inStoreHours = iAmInStoreHours(current);
        //get show
        sld.show = getShow();
        //get has Internet
        sld.hasInternet = PmHelper.hasInternetAccess(context);
        //get battery state
        sld.batteryState = PmHelper.getBatteryStateBool(context);
        //get last battery state from preferences
        sld.batteryStateBeforeClose = Prefs.getBoolean(PDec.LAST_BATTERY_STATE, sld.batteryState);
        // The save comes after the read of the old value; swapping the two would make the
        // before-close value equal to the current one.
        Prefs.setPref(PDec.LAST_BATTERY_STATE, sld.batteryState);

        //get battery level
        sld.batteryLevel = PmHelper.getBatteryLevelInt(context);
        //get last battery level from preferences
        sld.batteryLevelBeforeClose = Prefs.getInt(PDec.LAST_BATTERY_LEVEL, sld.batteryLevel);
        Prefs.setPref(PDec.LAST_BATTERY_LEVEL, sld.batteryLevel.intValue());

        //get battery temp
        sld.batteryTemp = PmHelper.getBatteryTempInt(context);
        //get last battery temp from preferences
        sld.batteryTempBeforeClose = Prefs.getInt(PDec.LAST_BATTERY_TEMP, sld.batteryTemp);
        Prefs.setPref(PDec.LAST_BATTERY_TEMP, sld.batteryTemp.intValue());
    }

    /**
     * Returns points in time order from lowerLimit to upperLimit, with both ends included; without
     * store hours only the two ends are returned, with state 0. Example: 17:50 to 19:10 with a
     * finish at 18:00 and a start at 19:00 gives 17:50(1), 18:00(0), 19:00(1), 19:10(1).
     */
    private ArrayList<StoreHoursTimePoint> getStoreHoursTimePointsForPeriod(long lowerLimitMillis, long upperLimitMillis) {
        ArrayList<StoreHoursTimePoint> points = new ArrayList<>();
        if (StoreHoursHelper.hasStoreHours()) {
            String storeHoursJson = Prefs.getString(PDec.STORE_HOURS_SCHEDULE, "");
            StoreHoursJsonDb storeHoursJsonDb = new Gson().fromJson(storeHoursJson, StoreHoursJsonDb.class);
            // Points hold 1 for in store hours (not sleeping at the range ends, a start inside
            // them) and 0 otherwise; the caller treats any non-zero value as in store hours.
            int lowerLimitInStoreHours = iAmSleeping(lowerLimitMillis, storeHoursJsonDb) ? 0 : 1;
            points.add(new StoreHoursTimePoint(lowerLimitMillis, lowerLimitInStoreHours));
            // Only boundaries strictly after lowerLimit count, so a boundary exactly at the lower
            // end is not added twice.
            TimePoint tp = findNearestTime(StoreHoursHelper.TAG_NEXT, storeHoursJsonDb, lowerLimitMillis);
            // Steps through every schedule boundary between the limits. hasStoreHours means the
            // weekly schedule holds a time, so each lookup finds the next one within 8 days.
            while (tp.nearestMillis < upperLimitMillis) {
                // A result of 0 means no boundary was found, and it adds no point.
                if (tp.nearestMillis > 0) {
                    points.add(new StoreHoursTimePoint(tp.nearestMillis, tp.nearestState == StoreHoursHelper.TIME_TYPE_START ? 1 : 0));
                }
                tp = findNearestTime(StoreHoursHelper.TAG_NEXT, storeHoursJsonDb, tp.nearestMillis);
            }
            int upperLimitInStoreHours = iAmSleeping(upperLimitMillis, storeHoursJsonDb) ? 0 : 1;
            points.add(new StoreHoursTimePoint(upperLimitMillis, upperLimitInStoreHours));
        } else {
            points.add(new StoreHoursTimePoint(lowerLimitMillis, 0));
            points.add(new StoreHoursTimePoint(upperLimitMillis, 0));
        }
        return points;
    }

    /**
     * Walks the weekly schedule day by day from the day of currentTime, forward for TAG_NEXT and
     * backward for TAG_PREVIOUS, turning each start and finish into an absolute time on the
     * tracked date. It keeps the closest time on the requested side and stops at the first day
     * with any match, or after 8 days with nearestMillis 0. Example: TAG_NEXT at Monday 20:00 with
     * Monday hours 09/00 to 18/00 finds nothing on Monday, then Tuesday's 09/00 start.
     */
    private TimePoint findNearestTime(int tag, StoreHoursJsonDb storeHoursJsonDb, long currentTime) {
        TimePoint tp = new TimePoint();
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(currentTime);
        Calendar tracker = Calendar.getInstance();
        tracker.setTimeInMillis(currentTime);
        //map day of week to its store hours
        Map<Integer, ArrayList<StoreHoursTime>> imap = new HashMap<>();
        for (StoreHoursDay shd : storeHoursJsonDb._Days) {
            imap.put(shd._Day, shd._Times);
        }

        int i = 0;
        int currentDay = current.get(Calendar.DAY_OF_WEEK);
        do {
            for (StoreHoursTime sht : imap.get(currentDay)) {
                //Start
                long start = getTimeMillis(sht._Start, tracker);
                if ((tag == StoreHoursHelper.TAG_PREVIOUS && start < currentTime && start > tp.nearestMillis) ||
                        (tag == StoreHoursHelper.TAG_NEXT && start > currentTime && (tp.nearestMillis == 0 || start < tp.nearestMillis))) {
                    tp.nearestMillis = start;
                    tp.nearestState = StoreHoursHelper.TIME_TYPE_START;
                }

                //Finish
                long finish = getTimeMillis(sht._Finish, tracker);
                if ((tag == StoreHoursHelper.TAG_PREVIOUS && finish < currentTime && finish > tp.nearestMillis) ||
                        (tag == StoreHoursHelper.TAG_NEXT && finish > currentTime && (tp.nearestMillis == 0 || finish < tp.nearestMillis))) {
                    tp.nearestMillis = finish;
                    tp.nearestState = StoreHoursHelper.TIME_TYPE_FINISH;
                }
            }
            // Calendar numbers Sunday 1 through Saturday 7, so stepping back from Sunday wraps to
            // Saturday; tracker moves the real date in step so that times land on the correct
            // date.
            if (tag == StoreHoursHelper.TAG_PREVIOUS) {
                currentDay = currentDay == Calendar.SUNDAY ? Calendar.SATURDAY : currentDay - 1;
                tracker.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                currentDay = currentDay == Calendar.SATURDAY ? Calendar.SUNDAY : currentDay + 1;
                tracker.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Eight steps cover the starting day plus a full week on the search side, so a Monday
            // whose only hours are already past finds the same hours one Monday later.
            i++;
        } while (i != 8 && tp.nearestMillis == 0);

        return tp;
    }

    /**
     * Parses hour and minute separated by a slash (e.g. 09/30) and places them on the date of day.
     * 23/59 becomes the last millisecond of that minute so a finish there reaches the end of the
     * day; every other time gets second and millisecond 0. The result passes through
     * PmHelper.CalendarToLocalTime before conversion.
     */
    private long getTimeMillis(String time, Calendar day) {
        Calendar calendar = Calendar.getInstance();
        String sHour = time.split("/")[0];
        String sMinute = time.split("/")[1];
        boolean is2359 = false;
        if (sHour.equals("23") && sMinute.equals("59")) {
            is2359 = true;
        }
        calendar.set(Calendar.YEAR, day.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, day.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(sHour));
        calendar.set(Calendar.MINUTE, Integer.valueOf(sMinute));
        if (!is2359) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        }
        calendar = PmHelper.CalendarToLocalTime(calendar);
        return calendar.getTimeInMillis();

    }

    /**
     * Sleeping only when the previous boundary is a finish and the next one is a start. Mixed
     * pairs (two starts, two finishes, or nothing found) give false here, which
     * getStoreHoursTimePointsForPeriod counts as in store hours, while iAmInStoreHours gives false
     * for those same pairs.
     */
    private boolean iAmSleeping(long currentTime, StoreHoursJsonDb storeHoursJsonDb) {
        boolean sleeping = false;
        TimePoint previous = findNearestTime(StoreHoursHelper.TAG_PREVIOUS, storeHoursJsonDb, currentTime);
        TimePoint next = findNearestTime(StoreHoursHelper.TAG_NEXT, storeHoursJsonDb, currentTime);

        if (previous.nearestState == StoreHoursHelper.TIME_TYPE_START && next.nearestState == StoreHoursHelper.TIME_TYPE_FINISH) {
            sleeping = false;
        } else if (previous.nearestState == StoreHoursHelper.TIME_TYPE_FINISH && next.nearestState == StoreHoursHelper.TIME_TYPE_START) {
            sleeping = true;
        }
        return sleeping;
    }

    /**
     * Static, so it works without the singleton. It first deletes old error rows, then wraps the
     * rows the database selects for sending in a DeviceStateLogJson and serializes them with Gson.
     */
    public static String GetDeviceStateLogsInJson(Context context) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        //delete old errors
        db.deleteOldFromErrorDeviceStateLog();
        //create json
        DeviceStateLogJson deviceStateLogJson = new DeviceStateLogJson();

        deviceStateLogJson._DeviceStateLogs = db.getDeviceStateLogs2Send();

        Gson gson = new Gson();
        return gson.toJson(deviceStateLogJson);
    }
}
