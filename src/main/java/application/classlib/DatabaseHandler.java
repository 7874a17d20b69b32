/*
 * Stores the device's local records in one SQLite database: settings, last run times of
 * operations, overlays, device state logs, crash reports, questionnaire results, counters and
 * try-me sessions. Each read copies cursor columns by position into model constructors, so every
 * column array below fixes the order the matching reader uses. The counter tables follow a fixed
 * cycle: add to a total, read all rows stamped up to a time, then take the sent amounts off with
 * the same time. The other record tables are read, sent and then deleted row by row by matching
 * their values. The nested Where builds the parameterised clauses that these deletes and the
 * counter helpers share.
 */
package application.classlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import application.classlib.Apps.DbCountExtDev;
import application.helpers.PmHelper;
import application.overlay.CntOverlay;

import java.util.ArrayList;

/**
 * The app's SQLite database: one handler per application, used from the UI thread, AsyncTasks,
 * timers and the UDP thread, so every member is synchronized.
 * Lists that come back from the server's JSON carry no row ids, so deletes match rows by their
 * values. Count and proof-of-play rows are stamped with PmHelper.GetTimeInMillis(), the same
 * clock that PmHelper's JSON builders and IntervalDataAsync select and delete them by.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ProductMeDb";
    /**
     * onCreate runs only when the database file does not exist yet, so a changed table reaches
     * existing installs only if this number is raised and onUpgrade handles the step.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_PREFS = "Prefs";
    private static final String TABLE_BUTLER_OPERATIONS = "ButlerOperations";
    private static final String TABLE_OVERLAYS = "Overlays";
    private static final String TABLE_DEVICE_STATE_LOGS = "DeviceStateLogs";
    private static final String TABLE_CRASH_REPORTS = "CrashReports";
    private static final String TABLE_QUEST_RESULTS = "QuestResults";
    private static final String TABLE_USER_COUNTS = "UserCounts";
    private static final String TABLE_USER_COUNTS_EXT_DEV = "UserCountsExtDev";
    private static final String TABLE_PROOF_OF_PLAYS = "ProofOfPlays";
    private static final String TABLE_TRY_ME_SESSIONS = "TryMeSessions";

    private static final String KEY_ID = "id";
    /**
     * The insert stamp of a counter row. It is set once, when addToTotal inserts the row, and
     * later additions to the same row keep it.
     */
    private static final String KEY_MILLIS = "_Millis";

    /**
     * The positions here are the cursor indices readOverlay uses. Index 0 is bgColor and index 23
     * is Corners, so inserting or moving a name shifts every argument after it.
     */
    private static final String[] OVERLAY_COLUMNS = {"bgColor", "display", "layer", "filePath",
            "screenWidth", "screenHeight", "imgWidth", "imgHeight", "ContentName", "Name", "Hash",
            "ChangeTimestamp", "Type", "Path", "DisplayPercentageWidth", "DisplayPercentageHeight",
            "HtmlStartPage", "OverlayInterval", "CornerChangeInterval", "Distance", "MaxXMove",
            "MaxYMove", "Transparency", "Corners"};

    /**
     * readStateLogs reads by these positions. Indices 5 to 11 become booleans, and 12 to 14
     * (_BatteryLevel, _BatteryTemp, _CecStatus) become nullable Integers.
     */
    private static final String[] STATE_LOG_COLUMNS = {"_CompanyID", "_BranchID", "_DeviceID",
            "_FromDate", "_ToDate", "_Show", "_HasInternet", "_PowerOn", "_LogRunning",
            "_SleepFromBattery", "_InStoreHours", "_BatteryState", "_BatteryLevel", "_BatteryTemp",
            "_CecStatus"};

    /**
     * getOlderCrashReports reads index 9 (PmVersionCode) as an int and every other position as a
     * string.
     */
    private static final String[] CRASH_REPORT_COLUMNS = {"CompanyID", "CompanyName", "CountryID",
            "CountryName", "BranchID", "BranchName", "DeviceID", "DeviceName", "PmVersionName",
            "PmVersionCode", "AndroidVersion", "Manufacturer", "Model", "Imei", "CrashName",
            "StackTrace", "Millis"};

    /**
     * getQuestResults passes all 14 positions as strings, in this order.
     */
    private static final String[] QUEST_RESULT_COLUMNS = {"_ID", "_QuestionnarieID", "_AnswerID",
            "_BranchID", "_DeviceID", "_FreeComment", "_Year", "_Month", "_Day", "_Hours",
            "_Minutes", "_Seconds", "_Gender", "_Age"};

    /**
     * The shared handler. It is replaced only by getInstance when a different application context
     * asks for it.
     */
    private static DatabaseHandler mInstance;
    /**
     * Kept so that getInstance can tell, by identity, whether the cached handler belongs to the
     * caller's application.
     */
    private final Context context;

    /**
     * The handler of the given context's application, made on first use.
     */
    public static synchronized DatabaseHandler getInstance(Context context) {
        // The application context is used instead of the caller's, so that an Activity passed in
        // is not held by the static instance.
        Context appContext = context.getApplicationContext();
        if (mInstance == null || mInstance.context != appContext) {
            // The previous handler's open database is closed before it is replaced, so two helpers
            // never hold the same file open.
            if (mInstance != null) mInstance.close();
            mInstance = new DatabaseHandler(appContext);
        }
        return mInstance;
    }

    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // type is the primary key, so each key has at most one row, and updatePref's REPLACE
        // overwrites it.
        db.execSQL("CREATE TABLE " + TABLE_PREFS + " (type TEXT PRIMARY KEY, value TEXT)");
        // One row per operation name. A second insert of the same name is rejected, so existing
        // names must go through updateButlerOperation.
        db.execSQL("CREATE TABLE " + TABLE_BUTLER_OPERATIONS + " (_Operation TEXT PRIMARY KEY, _Timestamp TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_OVERLAYS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "bgColor TEXT, display TEXT, layer TEXT, filePath TEXT, screenWidth INTEGER, "
                + "screenHeight INTEGER, imgWidth INTEGER, imgHeight INTEGER, ContentName TEXT, "
                + "Name TEXT, Hash TEXT, ChangeTimestamp TEXT, Type TEXT, Path TEXT, "
                + "DisplayPercentageWidth TEXT, DisplayPercentageHeight TEXT, HtmlStartPage TEXT, "
                + "OverlayInterval INTEGER, CornerChangeInterval INTEGER, Distance INTEGER, "
                + "MaxXMove INTEGER, MaxYMove INTEGER, Transparency TEXT, Corners TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_DEVICE_STATE_LOGS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_CompanyID TEXT, _BranchID TEXT, _DeviceID TEXT, _FromDate TEXT, _ToDate TEXT, "
                + "_Show INTEGER, _HasInternet INTEGER, _PowerOn INTEGER, _LogRunning INTEGER, "
                + "_SleepFromBattery INTEGER, _InStoreHours INTEGER, _BatteryState INTEGER, "
                + "_BatteryLevel INTEGER, _BatteryTemp INTEGER, _CecStatus INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_CRASH_REPORTS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "CompanyID TEXT, CompanyName TEXT, CountryID TEXT, CountryName TEXT, BranchID TEXT, "
                + "BranchName TEXT, DeviceID TEXT, DeviceName TEXT, PmVersionName TEXT, "
                + "PmVersionCode INTEGER, AndroidVersion TEXT, Manufacturer TEXT, Model TEXT, "
                + "Imei TEXT, CrashName TEXT, StackTrace TEXT, Millis TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_QUEST_RESULTS + " (_ID TEXT PRIMARY KEY, "
                + "_QuestionnarieID TEXT, _AnswerID TEXT, _BranchID TEXT, _DeviceID TEXT, "
                + "_FreeComment TEXT, _Year TEXT, _Month TEXT, _Day TEXT, _Hours TEXT, "
                + "_Minutes TEXT, _Seconds TEXT, _Gender TEXT, _Age TEXT)");
        // Keyed by the label alone: all counts for one label add into a single row and share one
        // _Millis stamp.
        db.execSQL("CREATE TABLE " + TABLE_USER_COUNTS + " (_TimestampL TEXT PRIMARY KEY, "
                + "_CountSum INTEGER, " + KEY_MILLIS + " INTEGER)");
        // One total per external device and label pair. The same label can appear once for each
        // device.
        db.execSQL("CREATE TABLE " + TABLE_USER_COUNTS_EXT_DEV + " (_ExtDeviceID TEXT, _TimestampL TEXT, "
                + "_CountSum INTEGER, " + KEY_MILLIS + " INTEGER, PRIMARY KEY (_ExtDeviceID, _TimestampL))");
        // One play count per timestamp and name pair. addProofOfPlay adds into it.
        db.execSQL("CREATE TABLE " + TABLE_PROOF_OF_PLAYS + " (_Timestamp TEXT, _Name TEXT, "
                + "_Count INTEGER, " + KEY_MILLIS + " INTEGER, PRIMARY KEY (_Timestamp, _Name))");
        db.execSQL("CREATE TABLE " + TABLE_TRY_ME_SESSIONS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_DeviceID TEXT, _StartTime TEXT, _EndTime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ------------------------------------------------------------------ prefs

    /**
     * The value stored for the key, or null.
     */
    public synchronized String getPrefByType(String type) {
        Cursor c = getReadableDatabase().query(TABLE_PREFS, new String[]{"value"}, "type = ?",
                new String[]{type}, null, null, null);
        try {
            // The finally block closes the cursor after the return value is read, also when
            // nothing was found.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void updatePref(String type, String value) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("value", value);
        // Because type is the primary key, REPLACE turns this into an upsert: it inserts a new
        // key, or deletes and rewrites the old row.
        getWritableDatabase().insertWithOnConflict(TABLE_PREFS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ------------------------------------------------------------------ butler operations

    /**
     * The stored operation with its last timestamp, or null.
     */
    public synchronized PmButlerOperation getButlerOperation(String operation) {
        Cursor c = getReadableDatabase().query(TABLE_BUTLER_OPERATIONS, new String[]{"_Operation", "_Timestamp"},
                "_Operation = ?", new String[]{operation}, null, null, null);
        try {
            return c.moveToFirst() ? new PmButlerOperation(c.getString(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void addButlerOperation(PmButlerOperation op) {
        ContentValues values = new ContentValues();
        values.put("_Operation", op._Operation);
        values.put("_Timestamp", op._Timestamp);
        // On an operation name that is already stored, the primary key rejects the row.
        // SQLiteDatabase.insert then returns -1 instead of throwing, so the stored timestamp stays
        // unchanged.
        getWritableDatabase().insert(TABLE_BUTLER_OPERATIONS, null, values);
    }

    public synchronized void updateButlerOperation(PmButlerOperation op) {
        ContentValues values = new ContentValues();
        values.put("_Timestamp", op._Timestamp);
        // Matches by name only. When the operation was never added, no row matches and nothing is
        // written, so callers check getButlerOperation first.
        getWritableDatabase().update(TABLE_BUTLER_OPERATIONS, values, "_Operation = ?", new String[]{op._Operation});
    }

    // ------------------------------------------------------------------ overlays

    public synchronized ArrayList<CntOverlay> getAllOverlays() {
        ArrayList<CntOverlay> overlays = new ArrayList<CntOverlay>();
        // Ordered by id, the list comes back in insert order.
        Cursor c = getReadableDatabase().query(TABLE_OVERLAYS, OVERLAY_COLUMNS, null, null, null, null, KEY_ID);
        try {
            while (c.moveToNext())
                overlays.add(readOverlay(c));
        } finally {
            c.close();
        }
        return overlays;
    }

    /**
     * The overlay of the content, or null.
     */
    public synchronized CntOverlay findOverlayByContentName(String contentName) {
        Cursor c = getReadableDatabase().query(TABLE_OVERLAYS, OVERLAY_COLUMNS, "ContentName = ?",
                new String[]{contentName}, null, null, KEY_ID);
        try {
            // When a content has several rows, ordering by id makes this the earliest inserted
            // one.
            return c.moveToFirst() ? readOverlay(c) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void insertOverlay(CntOverlay o) {
        ContentValues values = new ContentValues();
        values.put("bgColor", o.bgColor);
        values.put("display", o.display);
        values.put("layer", o.layer);
        values.put("filePath", o.filePath);
        values.put("screenWidth", o.screenWidth);
        values.put("screenHeight", o.screenHeight);
        values.put("imgWidth", o.imgWidth);
        values.put("imgHeight", o.imgHeight);
        values.put("ContentName", o.ContentName);
        values.put("Name", o.Name);
        values.put("Hash", o.Hash);
        values.put("ChangeTimestamp", o.ChangeTimestamp);
        values.put("Type", o.Type);
        values.put("Path", o.Path);
        values.put("DisplayPercentageWidth", o.DisplayPercentageWidth);
        values.put("DisplayPercentageHeight", o.DisplayPercentageHeight);
        values.put("HtmlStartPage", o.HtmlStartPage);
        values.put("OverlayInterval", o.OverlayInterval);
        values.put("CornerChangeInterval", o.CornerChangeInterval);
        values.put("Distance", o.Distance);
        values.put("MaxXMove", o.MaxXMove);
        values.put("MaxYMove", o.MaxYMove);
        values.put("Transparency", o.Transparency);
        values.put("Corners", o.Corners);
        getWritableDatabase().insert(TABLE_OVERLAYS, null, values);
    }

    /**
     * Deletes the overlay rows of the overlay's content.
     */
    public synchronized void deleteOverlay(CntOverlay overlay) {
        // Matches by ContentName alone, so every row of that content goes, not only the one the
        // object was read from.
        getWritableDatabase().delete(TABLE_OVERLAYS, "ContentName = ?", new String[]{overlay.ContentName});
    }

    private static CntOverlay readOverlay(Cursor c) {
        // getLong reads OverlayInterval and CornerChangeInterval at 17 and 18. The other INTEGER
        // columns use getInt, and a NULL in any of them arrives as 0.
        return new CntOverlay(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getString(8), c.getString(9),
                c.getString(10), c.getString(11), c.getString(12), c.getString(13), c.getString(14),
                c.getString(15), c.getString(16), c.getLong(17), c.getLong(18), c.getInt(19),
                c.getInt(20), c.getInt(21), c.getString(22), c.getString(23));
    }

    // ------------------------------------------------------------------ device state logs

    /**
     * _ToDate may be null: that row is the open one.
     */
    public synchronized void addDeviceStateLog(DeviceStateLog log) {
        getWritableDatabase().insert(TABLE_DEVICE_STATE_LOGS, null, stateLogValues(log));
    }

    /**
     * Rewrites the newest row of the log's device with the log's _FromDate.
     */
    public synchronized void updateDeviceStateLog(DeviceStateLog log) {
        // The clause appears only inside the subquery, so its two arguments fill exactly the two
        // placeholders.
        Where where = new Where().eq("_DeviceID", log._DeviceID).eq("_FromDate", log._FromDate);
        // When no row has this device and _FromDate, MAX gives NULL, id = NULL matches nothing,
        // and no row is changed. With matching ids 4 and 7, only row 7 is rewritten.
        getWritableDatabase().update(TABLE_DEVICE_STATE_LOGS, stateLogValues(log),
                KEY_ID + " = (SELECT MAX(" + KEY_ID + ") FROM " + TABLE_DEVICE_STATE_LOGS + " WHERE " + where.clause() + ")",
                where.args());
    }

    /**
     * The newest row, or null when there is none.
     */
    public synchronized DeviceStateLog getLastDeviceStateLog() {
        // Newest first with limit 1, so at most one row is read.
        ArrayList<DeviceStateLog> logs = readStateLogs(null, KEY_ID + " DESC", "1");
        return logs.isEmpty() ? null : logs.get(0);
    }

    /**
     * Deletes rows left open before the newest row: they are never closed, so never sent.
     */
    public synchronized void deleteOldFromErrorDeviceStateLog() {
        // Example: open rows 3 and 8 with closed row 5 lead to row 3 being deleted and row 8 kept,
        // because 8 is the MAX. On an empty table MAX is NULL, the comparison is never true, and
        // nothing is deleted.
        getWritableDatabase().delete(TABLE_DEVICE_STATE_LOGS, "_ToDate IS NULL AND " + KEY_ID
                + " < (SELECT MAX(" + KEY_ID + ") FROM " + TABLE_DEVICE_STATE_LOGS + ")", null);
    }

    /**
     * The closed rows, oldest first; the open row stays until it is closed.
     */
    public synchronized ArrayList<DeviceStateLog> getDeviceStateLogs2Send() {
        // The caller deletes exactly these rows afterwards with deleteDeviceStateLogList, matching
        // them by device, from and to dates.
        return readStateLogs("_ToDate IS NOT NULL", KEY_ID, null);
    }

    public synchronized void deleteDeviceStateLogList(ArrayList<DeviceStateLog> logs) {
        SQLiteDatabase db = getWritableDatabase();
        for (DeviceStateLog log : logs) {
            // A log with a null _ToDate matches through IS NULL, so passing the open log here
            // removes the open row. Rows that share all three values are deleted together.
            Where where = new Where().eq("_DeviceID", log._DeviceID).eq("_FromDate", log._FromDate)
                    .eq("_ToDate", log._ToDate);
            db.delete(TABLE_DEVICE_STATE_LOGS, where.clause(), where.args());
        }
    }

    private static ContentValues stateLogValues(DeviceStateLog log) {
        ContentValues values = new ContentValues();
        values.put("_CompanyID", log._CompanyID);
        values.put("_BranchID", log._BranchID);
        values.put("_DeviceID", log._DeviceID);
        values.put("_FromDate", log._FromDate);
        values.put("_ToDate", log._ToDate);
        values.put("_Show", log._Show);
        values.put("_HasInternet", log._HasInternet);
        values.put("_PowerOn", log._PowerOn);
        values.put("_LogRunning", log._LogRunning);
        values.put("_SleepFromBattery", log._SleepFromBattery);
        values.put("_InStoreHours", log._InStoreHours);
        values.put("_BatteryState", log._BatteryState);
        values.put("_BatteryLevel", log._BatteryLevel);
        values.put("_BatteryTemp", log._BatteryTemp);
        values.put("_CecStatus", log._CecStatus);
        return values;
    }

    private ArrayList<DeviceStateLog> readStateLogs(String selection, String orderBy, String limit) {
        ArrayList<DeviceStateLog> logs = new ArrayList<DeviceStateLog>();
        Cursor c = getReadableDatabase().query(TABLE_DEVICE_STATE_LOGS, STATE_LOG_COLUMNS, selection,
                null, null, null, orderBy, limit);
        try {
            while (c.moveToNext()) {
                // Index 10 (_InStoreHours) is passed before index 9 (_SleepFromBattery), so the
                // argument order differs from the column order at these two places. A NULL in
                // columns 5 to 11 reads as 0 and becomes false.
                logs.add(new DeviceStateLog(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getInt(5) != 0, c.getInt(6) != 0,
                        c.getInt(7) != 0, c.getInt(8) != 0, c.getInt(10) != 0, c.getInt(9) != 0,
                        c.getInt(11) != 0, getInteger(c, 12), getInteger(c, 13), getInteger(c, 14)));
            }
        } finally {
            c.close();
        }
        return logs;
    }

    // ------------------------------------------------------------------ crash reports

    public synchronized void addCrashReport(CrashReport r) {
        ContentValues values = new ContentValues();
        values.put("CompanyID", r.CompanyID);
        values.put("CompanyName", r.CompanyName);
        values.put("CountryID", r.CountryID);
        values.put("CountryName", r.CountryName);
        values.put("BranchID", r.BranchID);
        values.put("BranchName", r.BranchName);
        values.put("DeviceID", r.DeviceID);
        values.put("DeviceName", r.DeviceName);
        values.put("PmVersionName", r.PmVersionName);
        values.put("PmVersionCode", r.PmVersionCode);
        values.put("AndroidVersion", r.AndroidVersion);
        values.put("Manufacturer", r.Manufacturer);
        values.put("Model", r.Model);
        values.put("Imei", r.Imei);
        values.put("CrashName", r.CrashName);
        values.put("StackTrace", r.StackTrace);
        values.put("Millis", r.Millis);
        getWritableDatabase().insert(TABLE_CRASH_REPORTS, null, values);
    }

    /**
     * The given number of oldest reports, oldest first.
     */
    public synchronized ArrayList<CrashReport> getOlderCrashReports(int number) {
        ArrayList<CrashReport> reports = new ArrayList<CrashReport>();
        Cursor c = getReadableDatabase().query(TABLE_CRASH_REPORTS, CRASH_REPORT_COLUMNS, null, null,
                null, null, "CAST(Millis AS INTEGER), " + KEY_ID, String.valueOf(number));
        try {
            while (c.moveToNext()) {
                reports.add(new CrashReport(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                        c.getString(7), c.getString(8), c.getInt(9), c.getString(10),
                        c.getString(11), c.getString(12), c.getString(13), c.getString(14),
                        c.getString(15), c.getString(16)));
            }
        } finally {
            c.close();
        }
        return reports;
    }

    public synchronized void deleteCrashReportsList(ArrayList<CrashReport> reports) {
        SQLiteDatabase db = getWritableDatabase();
        for (CrashReport r : reports) {
            // These four values stand in for a row id. Identical reports stored twice are both
            // deleted by one entry.
            Where where = new Where().eq("DeviceID", r.DeviceID).eq("Millis", r.Millis)
                    .eq("CrashName", r.CrashName).eq("StackTrace", r.StackTrace);
            db.delete(TABLE_CRASH_REPORTS, where.clause(), where.args());
        }
    }

    // ------------------------------------------------------------------ questionnaire results

    /**
     * Results already stored (same _ID) are kept as they are.
     */
    public synchronized void addQuestResultList(ArrayList<QuestResult> results) {
        SQLiteDatabase db = getWritableDatabase();
        for (QuestResult r : results) {
            ContentValues values = new ContentValues();
            values.put("_ID", r._ID);
            values.put("_QuestionnarieID", r._QuestionnarieID);
            values.put("_AnswerID", r._AnswerID);
            values.put("_BranchID", r._BranchID);
            values.put("_DeviceID", r._DeviceID);
            values.put("_FreeComment", r._FreeComment);
            values.put("_Year", r._Year);
            values.put("_Month", r._Month);
            values.put("_Day", r._Day);
            values.put("_Hours", r._Hours);
            values.put("_Minutes", r._Minutes);
            values.put("_Seconds", r._Seconds);
            values.put("_Gender", r._Gender);
            values.put("_Age", r._Age);
            // CONFLICT_IGNORE skips a result whose _ID is already stored, so a list can be added
            // twice safely. Each result is a separate insert, with no enclosing transaction.
            db.insertWithOnConflict(TABLE_QUEST_RESULTS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public synchronized ArrayList<QuestResult> getQuestResults() {
        ArrayList<QuestResult> results = new ArrayList<QuestResult>();
        Cursor c = getReadableDatabase().query(TABLE_QUEST_RESULTS, QUEST_RESULT_COLUMNS, null, null,
                null, null, null);
        try {
            while (c.moveToNext()) {
                results.add(new QuestResult(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                        c.getString(7), c.getString(8), c.getString(9), c.getString(10),
                        c.getString(11), c.getString(12), c.getString(13)));
            }
        } finally {
            c.close();
        }
        return results;
    }

    public synchronized void deleteQuestResultsList(ArrayList<QuestResult> results) {
        SQLiteDatabase db = getWritableDatabase();
        // _ID is the primary key, so each entry removes at most one row.
        for (QuestResult r : results)
            db.delete(TABLE_QUEST_RESULTS, "_ID = ?", new String[]{r._ID});
    }

    // ------------------------------------------------------------------ user counts

    /**
     * Adds the count to its label's total.
     */
    public synchronized void addUserCount(DbCount count) {
        // The first count for a label inserts the row and stamps it. Later counts only raise
        // _CountSum and leave the stamp as it was.
        addToTotal(TABLE_USER_COUNTS, "_CountSum", count._CountSum,
                new Where().eq("_TimestampL", count._TimestampL));
    }

    /**
     * The totals of the labels counted up to timeInMillis.
     */
    public synchronized ArrayList<DbCount> getUserCounts(long timeInMillis) {
        ArrayList<DbCount> counts = new ArrayList<DbCount>();
        // Only rows first stamped at or before timeInMillis are read, oldest stamp first.
        Cursor c = queryUpTo(TABLE_USER_COUNTS, new String[]{"_TimestampL", "_CountSum"}, timeInMillis);
        try {
            while (c.moveToNext())
                counts.add(new DbCount(c.getString(0), c.getInt(1)));
        } finally {
            c.close();
        }
        return counts;
    }

    /**
     * Takes the sent totals off the labels counted up to timeInMillis; a label with nothing left
     * is deleted, one counted again since keeps the rest.
     */
    public synchronized void deleteOrUpdateSelectedUserCounts(long timeInMillis, ArrayList<DbCount> counts) {
        // Pass the same timeInMillis used for getUserCounts. Example: label L is read with 5 at
        // time 200, and 2 more are then added, giving 7. Here 7 - 5 = 2, so the row stays with 2
        // and its old stamp, and the next read sends those 2. Without new counts, 5 - 5 = 0
        // deletes the row.
        for (DbCount count : counts)
            takeFromTotal(TABLE_USER_COUNTS, "_CountSum", count._CountSum, timeInMillis,
                    new Where().eq("_TimestampL", count._TimestampL));
    }

    // ------------------------------------------------------------------ external device counts

    public synchronized ArrayList<DbCountExtDev> getUserCountsExtDev(long timeInMillis) {
        ArrayList<DbCountExtDev> counts = new ArrayList<DbCountExtDev>();
        Cursor c = queryUpTo(TABLE_USER_COUNTS_EXT_DEV, new String[]{"_ExtDeviceID", "_TimestampL", "_CountSum"}, timeInMillis);
        try {
            while (c.moveToNext())
                counts.add(new DbCountExtDev(c.getString(0), c.getString(1), c.getInt(2)));
        } finally {
            c.close();
        }
        return counts;
    }

    public synchronized void deleteOrUpdateSelectedUserCountsExtDev(long timeInMillis, ArrayList<DbCountExtDev> counts) {
        for (DbCountExtDev count : counts)
            takeFromTotal(TABLE_USER_COUNTS_EXT_DEV, "_CountSum", count._CountSum, timeInMillis,
                    new Where().eq("_ExtDeviceID", count._ExtDeviceID).eq("_TimestampL", count._TimestampL));
    }

    // ------------------------------------------------------------------ proof of play

    public synchronized void addProofOfPlay(ProofOfPlay proofOfPlay) {
        addToTotal(TABLE_PROOF_OF_PLAYS, "_Count", proofOfPlay._Count,
                new Where().eq("_Timestamp", proofOfPlay._Timestamp).eq("_Name", proofOfPlay._Name));
    }

    public synchronized ArrayList<ProofOfPlay> getProofOfPlays(long timeInMillis) {
        ArrayList<ProofOfPlay> proofOfPlays = new ArrayList<ProofOfPlay>();
        Cursor c = queryUpTo(TABLE_PROOF_OF_PLAYS, new String[]{"_Timestamp", "_Name", "_Count"}, timeInMillis);
        try {
            while (c.moveToNext())
                proofOfPlays.add(new ProofOfPlay(c.getString(0), c.getString(1), c.getInt(2)));
        } finally {
            c.close();
        }
        return proofOfPlays;
    }

    public synchronized void deleteOrUpdateSelectedProofOfPlays(long timeInMillis, ArrayList<ProofOfPlay> proofOfPlays) {
        // Matched by timestamp and name, with the same take-off-or-delete rule as the user counts.
        for (ProofOfPlay p : proofOfPlays)
            takeFromTotal(TABLE_PROOF_OF_PLAYS, "_Count", p._Count, timeInMillis,
                    new Where().eq("_Timestamp", p._Timestamp).eq("_Name", p._Name));
    }

    // ------------------------------------------------------------------ try-me sessions

    public synchronized ArrayList<TryMeSession> getTryMeSessions() {
        ArrayList<TryMeSession> sessions = new ArrayList<TryMeSession>();
        // Read in insert order. deleteTryMeSessions later removes them by value.
        Cursor c = getReadableDatabase().query(TABLE_TRY_ME_SESSIONS,
                new String[]{"_DeviceID", "_StartTime", "_EndTime"}, null, null, null, null, KEY_ID);
        try {
            while (c.moveToNext())
                sessions.add(new TryMeSession(c.getString(0), c.getString(1), c.getString(2)));
        } finally {
            c.close();
        }
        return sessions;
    }

    public synchronized void deleteTryMeSessions(ArrayList<TryMeSession> sessions) {
        SQLiteDatabase db = getWritableDatabase();
        for (TryMeSession s : sessions) {
            // A session with a null _EndTime matches rows whose _EndTime IS NULL. Rows with
            // identical values are deleted together.
            Where where = new Where().eq("_DeviceID", s._DeviceID).eq("_StartTime", s._StartTime)
                    .eq("_EndTime", s._EndTime);
            db.delete(TABLE_TRY_ME_SESSIONS, where.clause(), where.args());
        }
    }

    // ------------------------------------------------------------------ shared

    /**
     * Adds amount to the total of the row the key names, or inserts that row stamped with now.
     */
    private void addToTotal(String table, String totalColumn, int amount, Where key) {
        SQLiteDatabase db = getWritableDatabase();
        // The select and the update below are not atomic in SQLite. Serialisation in this process
        // comes from the synchronized public callers, since this private method holds no lock of
        // its own.
        Cursor c = db.query(table, new String[]{totalColumn}, key.clause(), key.args(), null, null, null);
        try {
            ContentValues values = new ContentValues();
            // The key columns form the primary key, so at most one row can match, and the update
            // rewrites only it.
            if (c.moveToFirst()) {
                values.put(totalColumn, c.getInt(0) + amount);
                db.update(table, values, key.clause(), key.args());
            } else {
                // A copy of the key's column values. The total and stamp put below do not change
                // the Where that is used for the select and update.
                values = key.values();
                values.put(totalColumn, amount);
                // The stamp is taken on the same clock that the get and take-off methods compare
                // against.
                values.put(KEY_MILLIS, PmHelper.GetTimeInMillis());
                db.insert(table, null, values);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Takes amount off the total of the row the key names if it was stamped up to timeInMillis;
     * the row is deleted when nothing is left.
     */
    private void takeFromTotal(String table, String totalColumn, int amount, long timeInMillis, Where key) {
        SQLiteDatabase db = getWritableDatabase();
        // This appends the time bound to the caller's Where, so the object is changed and must not
        // be reused for another call.
        key.le(KEY_MILLIS, timeInMillis);
        Cursor c = db.query(table, new String[]{totalColumn}, key.clause(), key.args(), null, null, null);
        try {
            if (c.moveToFirst()) {
                int left = c.getInt(0) - amount;
                // A result of zero or less deletes the row, including when more is taken off than
                // the row holds. A row first stamped after timeInMillis is not matched and stays
                // as it is.
                if (left > 0) {
                    ContentValues values = new ContentValues();
                    values.put(totalColumn, left);
                    db.update(table, values, key.clause(), key.args());
                } else {
                    db.delete(table, key.clause(), key.args());
                }
            }
        } finally {
            c.close();
        }
    }

    private Cursor queryUpTo(String table, String[] columns, long timeInMillis) {
        // The bound is passed as text. Because _Millis has INTEGER affinity, SQLite compares it as
        // a number. rowid orders rows that share a stamp; these tables without an integer key
        // still have one.
        return getReadableDatabase().query(table, columns, KEY_MILLIS + " <= ?",
                new String[]{String.valueOf(timeInMillis)}, null, null, KEY_MILLIS + ", rowid");
    }

    private static Integer getInteger(Cursor c, int index) {
        // Keeps NULL apart from 0, which getInt alone would return for a NULL column.
        return c.isNull(index) ? null : c.getInt(index);
    }

    /**
     * A WHERE clause matching columns by value, with values as parameters; a null value matches
     * NULL.
     */
    private static class Where {
        private final StringBuilder clause = new StringBuilder();
        private final ArrayList<String> args = new ArrayList<String>();
        private final ContentValues values = new ContentValues();

        Where eq(String column, String value) {
            // The value is recorded even when it is null, so that addToTotal inserts a NULL key
            // column for the same row that IS NULL will later match.
            values.put(column, value);
            // SQL's = never matches NULL, so a null value needs IS NULL and no bound argument.
            if (value == null) return add(column + " IS NULL", null);
            return add(column + " = ?", value);
        }

        Where le(String column, long value) {
            // The bound goes only into the clause and not into values(), so an inserted row never
            // receives it as a column.
            return add(column + " <= ?", String.valueOf(value));
        }

        private Where add(String condition, String arg) {
            if (clause.length() > 0) clause.append(" AND ");
            clause.append(condition);
            // An argument is added only for conditions with a placeholder, keeping the args in
            // step with the "?" marks in the clause.
            if (arg != null) args.add(arg);
            return this;
        }

        String clause() {
            return clause.toString();
        }

        String[] args() {
            return args.toArray(new String[0]);
        }

        ContentValues values() {
            // A new copy on each call, so callers can add columns without changing the Where.
            return new ContentValues(values);
        }
    }
}
