/*
 * Creates ProductMeService under Robolectric, logged in with device D1 of the stub server's data.
 * It covers the first status call and the operations the server answers with, the charger lock
 * alarm, the alarms that restart the service, the show-mode relaunch and the TV advisor Bluetooth
 * loop. logIn sets static user and device, preferences and a sticky battery broadcast before each
 * test. tearDown destroys any service still running, interrupts ANR watchdog threads and stops the
 * server. destroy first waits for the UDP listener's socket, while alarmFor, registered and
 * waitFor read Robolectric's shadows.
 */
package application.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;

import com.github.anrwatchdog.ANRWatchDog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import application.classlib.Apps.TvAdvisor.BltMsg;
import application.classlib.Device;
import application.classlib.PmUser;
import application.helpers.HandleMessages;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.helpers.RxBus;
import application.helpers.Session;
import application.productmedev.AlarmActivity;
import application.productmedev.MyApplication;
import application.productmedev.StartUpActivity;
import application.receivers.AlarmReceiverPmService;
import application.receivers.SimStateReceiver;
import networking.UdpDiscovery;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProductMeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Null when no service is running; destroy resets it, so tearDown destroys only what a test
     * left running.
     */
    private ServiceController<ProductMeService> service;

    /** Logged in as SelectDeviceActivity leaves it: user, device D1 of data.json, LogedIn. */
    @Before
    public void logIn() {
        server = StubServer.start();
        server.reset();
        HandleMessages.sync = null; // a sync of an earlier test, whose main looper is gone, never finishes
        PmUser user = new PmUser();
        user._CompanyID = "C1";
        user._CountryID = "GR";
        user._BranchID = "B1";
        Device device = new Device();
        device._ID = "D1";
        device._SpotName = "Window";
        device._PositionNo = 1;
        MyApplication.setPmUser(user);
        MyApplication.setDevice(device);
        Prefs.setPref(PDec.LOGED_IN, true);
        // Off by default; the first test switches it on to get the immediate first status call.
        Prefs.setPref(PDec.FIRST_SERVICE_RUN_AFTER_LOGIN, false);
        // the battery state a device always has (GetStatus reads it)
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) destroy();
        // its ANR watchdog would outlive the test and, unanswered, restart (exit) the process
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof ANRWatchDog) t.interrupt();
        StubServer.stop();
    }

    @Test
    public void theFirstStatusCallGoesOutAtOnceAndTheRepliesOperationsRun() throws Exception {
        Prefs.setPref(PDec.FIRST_SERVICE_RUN_AFTER_LOGIN, true);
        Prefs.setPref(PDec.LAST_SYNC_TIMESTAMP, "1700000000000"); // content unchanged: only the operation syncs
        // Operations the server hands D1 in its status reply: a sync, then sleep with security on.
        server.addOperation("D1", HandleMessages.TAG_GET_MEDIA);
        server.addOperation("D1", HandleMessages.TAG_SLEEP_SECURITY_ON);
        service = Robolectric.buildService(ProductMeService.class).create();

        // The sleep operation sets the SLEEPING preference.
        waitFor(() -> Prefs.getBoolean(PDec.SLEEPING, false));
        assertNotNull(server.await("SynchronizeData", 1, 15000));
        HandleMessages.sync.get(30, TimeUnit.SECONDS);
        // Both the sync and the first interval check must be over before the clock is advanced.
        waitFor(() -> HandleMessages.sync.getStatus() == AsyncTask.Status.FINISHED
                && ProductMeService.intervalStatusCheck == null);

        // the next call goes out within the server's interval (60 s in data.json)
        server.addOperation("D1", HandleMessages.TAG_WAKE_UP);
        // a second at a time, up to the call only: a call at the start leaves its next one within 61 s
        for (int s = 0; s < 61 && ProductMeService.intervalStatusCheck == null; s++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The wake-up operation from the second status call clears SLEEPING.
        waitFor(() -> !Prefs.getBoolean(PDec.SLEEPING, true));
        // Exactly two status calls: the immediate one and the one after the interval.
        assertEquals(2, server.requests("IntervalStatus").size());
    }

    @Test
    public void unpluggingTheChargerWithItsLockOnOpensTheAlarmAndTellsTheButlers() throws Exception {
        // Turns on the charger lock that the service reads.
        Prefs.setPref("LockChargerPref", true);
        service = Robolectric.buildService(ProductMeService.class).create();
        waitFor(() -> registered(SimStateReceiver.class)); // the last one the service registers

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Delivers the broadcast to the registered receivers.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AlarmActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        StubServer.Call call = server.await("SendToStoreButlers", 1, 15000);
        assertNotNull(call);
        // The message names the alarm, the device and a trailing 0.
        assertEquals("Alarming:D1:0", call.params.get("message"));
    }

    @Test
    public void aDestroyedServiceIsStartedAgainByItsAlarms() throws Exception {
        service = Robolectric.buildService(ProductMeService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Waits for the periodic alarm aimed at AlarmReceiverPmService, which shows that start-up
        // is done.
        waitFor(() -> alarmFor(alarms, AlarmReceiverPmService.class.getName()) != null);
        destroy();

        // its own restart, scheduled on destroy
        ShadowAlarmManager.ScheduledAlarm restart = alarmFor(alarms, ProductMeService.class.getName());
        assertTrue(restart.getTriggerAtMs() >= System.currentTimeMillis() - 60000); // on the wall clock, as RTC_WAKEUP reads it
        // Firing sends the alarm's PendingIntent, which must start the service again.
        alarms.fireAlarm(restart);
        assertEquals(ProductMeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the 2-minute alarm finds it not running and starts it
        alarms.fireAlarm(alarmFor(alarms, AlarmReceiverPmService.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProductMeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theAppClosedInShowModeIsOpenedAgainEveryTwoSeconds() throws Exception {
        Prefs.setPref("Mode", "Show");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>()); // no screen of the app runs
        service = Robolectric.buildService(ProductMeService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarmFor(alarms, AlarmReceiverPmService.class.getName()) != null); // its start-up work is done

        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Waits on the wall clock, past the two-second period, without idling the looper.
        Thread.sleep(2500);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(StartUpActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theTvAdvisorsBluetoothLoopEndsWithTheService() throws Exception {
        // Session also gets the device.
        Session.setDevice(app, MyApplication.getDevice());
        service = Robolectric.buildService(ProductMeService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarmFor(alarms, AlarmReceiverPmService.class.getName()) != null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched off first, so that the loop turning it on can be seen.
        shadowOf(adapter).setEnabled(false);
        BltMsg message = new BltMsg();
        message.hasActiveTvAdvisor = true; // the show has a TV advisor
        RxBus.getInstance().post(message);
        // Six seconds of looper time, one more than the loop's 5 s period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(adapter.isEnabled()); // the loop turns Bluetooth on every 5 s

        destroy();
        // After destroy it is switched off again, and 11 s, two full periods, must pass with it
        // staying off.
        shadowOf(adapter).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(adapter.isEnabled());
    }

    /** onDestroy closes the UDP listener's socket, which on a device is open long before. */
    private void destroy() throws Exception {
        // The listener's private socket field, read by reflection.
        Field socket = UdpDiscovery.class.getDeclaredField("socket");
        socket.setAccessible(true);
        // Up to 300 rounds of 50 ms, 15 s in all, until the service has created its listener and
        // that listener has a socket.
        for (int i = 0; i < 300 && (ProductMeService.udpDiscover == null || socket.get(ProductMeService.udpDiscover) == null); i++)
            Thread.sleep(50);
        service.destroy();
        service = null;
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent's saved intent targets the named
     * class, or null if there is none; alarms without a PendingIntent are skipped.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, String className) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (a.operation != null && className.equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a;
        return null;
    }

    /**
     * True if any receiver registered with the application is an instance of the given class.
     */
    private boolean registered(Class<?> type) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (type.isInstance(w.broadcastReceiver)) return true;
        return false;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms, 20 s in all, draining the main looper in each round.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
