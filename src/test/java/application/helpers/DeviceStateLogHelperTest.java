/*
 * Runs one DeviceStateLogHelper pass after a 26-hour gap since the last check, with the default
 * zone set to UTC and a store open 9:00 to 17:00 on all seven days. Every row the pass leaves must
 * have an _InStoreHours that agrees with open applied to its _FromDate, both among the rows to
 * send and for the current row. The pass starts through start and the main looper, and the test
 * waits until LAST_STATE_CHECK moves.
 */
package application.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TimeZone;

import application.classlib.DatabaseHandler;
import application.classlib.Device;
import application.classlib.DeviceStateLog;
import application.classlib.DeviceStateLogPrefs;
import application.classlib.PmUser;
import application.classlib.StoreHoursDay;
import application.classlib.StoreHoursJsonDb;
import application.classlib.StoreHoursTime;
import application.productmedev.MyApplication;

import com.google.gson.Gson;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateLogHelperTest {

    private static final long HOUR = 3600000L;

    /** The store opens 9:00 to 17:00 every day (times in UTC, the zone the test runs in). */
    private static boolean open(String millis) {
        // Millis modulo a day give the UTC time of day: one day plus 10 hours gives 10 hours,
        // which is open, while exactly 17 hours is already closed.
        long ofDay = Long.parseLong(millis) % (24 * HOUR);
        return ofDay >= 9 * HOUR && ofDay < 17 * HOUR;
    }

    @Test
    public void aPassAfterADayLongGapRecordsOpeningHoursAsInStoreHours() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // In UTC the schedule's hours line up with the plain arithmetic in open; the previous zone
        // is put back in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            // the battery state a device always has (the pass reads it)
            context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            PmUser user = new PmUser();
            user._CompanyID = "C1";
            user._BranchID = "B1";
            Device device = new Device();
            device._ID = "D1";
            MyApplication.setPmUser(user);
            MyApplication.setDevice(device);
            StoreHoursJsonDb schedule = new StoreHoursJsonDb();
            // Days 1 to 7 each get one 9/0 to 17/0 slot, so every day has the same hours whatever
            // numbering _Day follows.
            for (int day = 1; day <= 7; day++) {
                StoreHoursDay d = new StoreHoursDay();
                d._Day = day;
                StoreHoursTime t = new StoreHoursTime();
                t._Start = "9/0";
                t._Finish = "17/0";
                d._Times.add(t);
                schedule._Days.add(d);
            }
            // The schedule is stored as Gson JSON under STORE_HOURS_SCHEDULE.
            Prefs.setPref(PDec.STORE_HOURS_SCHEDULE, new Gson().toJson(schedule));

            // The last pass ran 26 hours ago, so the pass backfills a gap holding open and closed hours
            long last = PmHelper.GetTimeInMillisNowLong() - 26 * HOUR;
            DatabaseHandler db = DatabaseHandler.getInstance(context);
            // Seeds the row that was open before the gap, starting ten minutes before the last
            // check; it later comes first among the rows to send and is dropped before the checks.
            db.addDeviceStateLog(new DeviceStateLog("C1", "B1", "D1", String.valueOf(last - 600000), null,
                    true, true, true, true, false, false, true, 50, 30, 0));
            // LAST_STATE_CHECK is both the start of the gap and the value the wait loop watches.
            Prefs.setPref(PDec.LAST_STATE_CHECK, last);

            // mInstance is a private static field; setting it to null makes the next getInstance
            // build a new helper.
            Field instance = DeviceStateLogHelper.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null); // a helper of this test's application
            DeviceStateLogHelper helper = DeviceStateLogHelper.getInstance(context);
            DeviceStateLogPrefs prefs = new DeviceStateLogPrefs();
            prefs.Enabled = true;
            prefs.Interval = 180000;
            helper.start(prefs);
            // Advancing the main looper lets the pass begin; the loop then waits up to ten seconds
            // of real time for LAST_STATE_CHECK to leave its seeded value.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int i = 0; i < 100 && Prefs.getLong(PDec.LAST_STATE_CHECK, 0) == last; i++) // set when the pass ends
                Thread.sleep(100);
            helper.stop();

            ArrayList<DeviceStateLog> closed = db.getDeviceStateLogs2Send();
            closed.remove(0); // the row open before the gap
            // Any 26 hours cross at least two of the daily 9:00 and 17:00 edges, which split the
            // gap into at least three stretches.
            assertTrue(closed.size() >= 3);
            for (DeviceStateLog row : closed)
                assertEquals(row._FromDate, open(row._FromDate), row._InStoreHours);
            DeviceStateLog current = db.getLastDeviceStateLog();
            // The current row must carry the flag for the time it began.
            assertEquals(open(current._FromDate), current._InStoreHours);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
