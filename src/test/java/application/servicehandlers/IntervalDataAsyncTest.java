/*
 * Seeds the database with three device state logs (only the last one open), 21 crash reports and
 * one questionnaire result. It then runs IntervalDataAsync to completion against the stub server.
 * Afterwards it checks which rows were deleted and what the last upload for device D1 contained.
 * The user, device and logged-in flag are set in MyApplication and Prefs before the task starts.
 */
package application.servicehandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import application.classlib.CrashReport;
import application.classlib.DatabaseHandler;
import application.classlib.Device;
import application.classlib.DeviceStateLog;
import application.classlib.PmUser;
import application.classlib.QuestResult;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.MyApplication;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IntervalDataAsyncTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void sentStateLogsCrashReportsAndQuestResultsAreDeletedWhenTheServerConfirmsThem() throws Exception {
        StubServer server = StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        PmUser user = new PmUser();
        user._CompanyID = "C1";
        user._BranchID = "B1";
        Device device = new Device();
        device._ID = "D1";
        MyApplication.setPmUser(user);
        MyApplication.setDevice(device);
        Prefs.setPref(PDec.LOGED_IN, true);

        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // These logs are chained: each one starts where the previous one ended, and only the third
        // has no end time.
        db.addDeviceStateLog(log("1000", "2000"));
        db.addDeviceStateLog(log("2000", "3000"));
        db.addDeviceStateLog(log("3000", null)); // the open row
        // Reports are inserted from Millis 21 down to 1, so insertion order runs against time
        // order, and the report expected to remain is Millis 21, the newest.
        for (int i = 21; i >= 1; i--)
            db.addCrashReport(new CrashReport("C1", "Demo Retail", "GR", "Greece", "B1", "Main Street",
                    "D1", "Tablet 1", "2.1", 165, "15", "m", "x", "", "Crash" + i, "trace", String.valueOf(i)));
        ArrayList<QuestResult> answers = new ArrayList<>();
        answers.add(new QuestResult("R1", "Q1", "A1", "B1", "D1", "", "2024", "5", "1", "10", "0", "0", "", ""));
        db.addQuestResultList(answers);

        IntervalDataAsync task = new IntervalDataAsync(context);
        task.execute();
        // Waits at most 30 s and rethrows any failure from the background work, so a crash in the
        // task fails the test here.
        task.get(30, TimeUnit.SECONDS);

        assertEquals(0, db.getDeviceStateLogs2Send().size());
        // No log is left to send, yet the open row (from 3000, no end) must still be the last log.
        assertEquals("3000", db.getLastDeviceStateLog()._FromDate);
        assertNull(db.getLastDeviceStateLog()._ToDate);
        // only the 20 oldest were sent, so the newest stays for the next interval
        ArrayList<CrashReport> left = db.getOlderCrashReports(20);
        assertEquals(1, left.size());
        assertEquals("21", left.get(0).Millis);
        assertEquals(0, db.getQuestResults().size());
        List<JsonObject> uploads = server.intervalData("D1");
        // The most recent upload the server recorded for D1 is the one this run made.
        JsonObject sent = uploads.get(uploads.size() - 1);
        assertTrue(sent.get("CrashReportJson").getAsString().contains("Crash1"));
        assertTrue(sent.get("QuestResultsJson").getAsString().contains("\"R1\""));
    }

    /**
     * Builds a log for C1/B1/D1 with fixed flags and levels; only the from and to times vary
     * between calls.
     */
    private static DeviceStateLog log(String from, String to) {
        return new DeviceStateLog("C1", "B1", "D1", from, to, true, true, true, true, true,
                false, true, 80, 30, null);
    }
}
