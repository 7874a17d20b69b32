/*
 * Drives AlarmActivity under Robolectric through its unlock paths. setUp gives the shadow media
 * player a playable source, stores a user whose password is "secret1" encrypted with
 * EncryptionUtility.key, and installs a fresh LockDeviceController. Each test builds the activity
 * and unlocks it with the helpers at the end, which type into the password box, click unlock and
 * idle the main looper. The tests cover a charger unplug raising the alarm and the right password
 * reopening the menu, a missing stored user, timers left by an earlier resume, and the four-corner
 * pattern. tearDown cancels the activity's timers and stops the lock controller so none keeps
 * running after the test.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.TimerTask;

import application.classlib.PmUser;
import application.controllers.LockDeviceController;
import application.helpers.EncryptionUtility;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.receivers.ChargerReceiver;
import application.services.ProductMeService;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    AlarmActivity alarm;

    @Before
    public void setUp() throws Exception {
        // Every data source is reported with a 1000 ms duration and no preparation delay, so the
        // alarm's player can prepare and start in the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PmUser user = new PmUser();
        user._Password = EncryptionUtility.encrypt("secret1", EncryptionUtility.key);
        MyApplication.setPmUser(user);
        // A new controller per test, since the field is static and tearDown stops the previous
        // one.
        ProductMeService.lockDeviceController = new LockDeviceController();
    }

    @After
    public void stopTimers() throws InterruptedException {
        // the system-dialog timers run until an unlock cancels them
        alarm.task.cancel();
        alarm.soundtask.cancel();
        // mPlayer is a static of MyApplication; clearing it keeps one test's player out of the
        // next test's isPlaying checks.
        MyApplication.mPlayer = null;
        CountDownLatch lockTaskDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this countdown runs
        // only after the tasks queued before it; the 10 s await returns either way.
        AsyncTask.SERIAL_EXECUTOR.execute(lockTaskDone::countDown); // after onPause's lock task
        lockTaskDone.await(10, TimeUnit.SECONDS);
        ProductMeService.lockDeviceController.stopLock(); // its timer would poll on into later tests
    }

    @Test
    public void theAlarmSoundsUntilTheUsersPasswordIsGivenThenOpensTheMenu() {
        Prefs.setPref("LockChargerPref", true);
        Prefs.setPref(PDec.LOGED_IN, true);
        // With LockChargerPref and LOGED_IN set, the unplug is expected to start an activity; the
        // next line takes that intent so the alarm is built exactly as the receiver asked.
        new ChargerReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Intent raised = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        alarm = Robolectric.buildActivity(AlarmActivity.class, raised).setup().get();
        assertTrue(MyApplication.mPlayer.isPlaying());
        assertTrue(MyApplication.mPlayer.isLooping());

        // a 3-second hold shows the password panel
        touch(alarm, MotionEvent.ACTION_DOWN, 100, 100);
        // idleFor advances the looper's clock by 3 s and runs what falls due, so the hold's
        // delayed work runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.UnlockAlarmLayout).getVisibility());

        unlock(alarm, "secret2");
        assertEquals("Wrong Password. Try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(MyApplication.mPlayer.isPlaying());
        // No started activity means the wrong entry left the alarm in place.
        assertNull(shadowOf(alarm).getNextStartedActivity());

        unlock(alarm, "secret1");
        assertNull(MyApplication.mPlayer);
        // Defaults of true make these checks fail unless the unlock wrote false.
        assertFalse(Prefs.getBoolean("Alarming", true));
        assertFalse(Prefs.getBoolean("ChargerAlarming", true));
        assertEquals("Unlocked", Prefs.getString("Mode", ""));
        // The unlock must hand over to MainActivity with the UnlockingAlarm extra and
        // FLAG_ACTIVITY_REORDER_TO_FRONT set.
        Intent menu = shadowOf(alarm).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("UnlockingAlarm", false));
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void withoutAReadableStoredPasswordAnEmptyEntryDoesNotUnlock() {
        MyApplication.setPmUser(null); // no user stored
        alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();

        // With no user there is no stored password to match, so even an empty entry must be
        // refused.
        unlock(alarm, "");
        assertEquals("Wrong Password. Try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(MyApplication.mPlayer.isPlaying());
        assertNull(shadowOf(alarm).getNextStartedActivity());
    }

    @Test
    public void theDialogTimersOfEarlierResumesStopWithTheUnlock() {
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class).setup();
        alarm = controller.get();
        // Kept before the pause and resume so the checks below reach the first resume's tasks even
        // if the fields are reassigned.
        TimerTask first = alarm.task, firstSound = alarm.soundtask;
        controller.pause().resume(); // screen off and on

        unlock(alarm, "secret1");
        assertFalse(first.cancel()); // false: already cancelled
        // The first resume's sound task must be cancelled too, not only the current one.
        assertFalse(firstSound.cancel());
    }

    @Test
    public void inFourCornersModeOnlyTheCornerPatternShowsThePanel() {
        Prefs.setPref(PDec.UNLOCK_MODE, "FOUR_CORNERS");
        alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        View panel = alarm.findViewById(R.id.UnlockAlarmLayout);
        // Measuredwidth − 1 is the last pixel column, so taps at (right, 1) land in the top-right
        // corner.
        int right = alarm.Measuredwidth - 1;

        touch(alarm, MotionEvent.ACTION_DOWN, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // In this mode the 3 s hold that opened the panel in the first test must not open it.
        assertEquals(View.GONE, panel.getVisibility());

        // top-left, top-right, then a miss starts the pattern over
        tap(alarm, 1, 1);
        tap(alarm, right, 1);
        tap(alarm, 100, 100);
        // After the miss the pattern restarts here: top-left, top-right, top-left, then the next
        // top-right tap completes it.
        tap(alarm, 1, 1);
        tap(alarm, right, 1);
        tap(alarm, 1, 1);
        // Three correct taps after the restart are not yet enough.
        assertEquals(View.GONE, panel.getVisibility());
        tap(alarm, right, 1);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    /**
     * Idles the looper after the click so the dialog or started activity the click produces is
     * there for the assertions.
     */
    private static void unlock(AlarmActivity alarm, String password) {
        ((EditText) alarm.findViewById(R.id.AlarmPassBox)).setText(password);
        alarm.findViewById(R.id.UnlockAlarmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A down then an up at one point counts as one tap at that spot.
     */
    private static void tap(AlarmActivity alarm, float x, float y) {
        touch(alarm, MotionEvent.ACTION_DOWN, x, y);
        touch(alarm, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Builds the event with down and event times 0 and no meta state, and dispatches it to the
     * root layout this_layout.
     */
    private static void touch(AlarmActivity alarm, int action, float x, float y) {
        alarm.findViewById(R.id.this_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
