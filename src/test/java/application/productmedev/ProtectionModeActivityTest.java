/*
 * Tests ProtectionModeActivity: a long press opens the unlock panel, and only a password that
 * matches the user's decrypted one moves on to the main menu and switches the mode from
 * "Protection" to "Unlocked". Waking from sleep must hold a wake lock until the screen is
 * destroyed. Each test puts a new LockDeviceController on ProductMeService before building the
 * activity. The after-method waits for the lock task that onPause queues on AsyncTask's serial
 * executor, then stops that controller's lock.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import application.classlib.PmUser;
import application.controllers.LockDeviceController;
import application.helpers.EncryptionUtility;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.services.ProductMeService;

@RunWith(RobolectricTestRunner.class)
public class ProtectionModeActivityTest {

    @After
    public void stopTheLockThatAPauseStarts() throws InterruptedException {
        // Released by a task placed behind any lock task already queued.
        CountDownLatch lockTaskDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countdown runs
        // only after the earlier tasks have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(lockTaskDone::countDown); // after onPause's lock task
        // Waits at most 10 s, then goes on and stops the lock anyway.
        lockTaskDone.await(10, TimeUnit.SECONDS);
        ProductMeService.lockDeviceController.stopLock(); // its timer would poll on into later tests
    }

    @Test
    public void onlyTheUsersPasswordLeavesProtectionForTheMenu() throws Exception {
        PmUser user = new PmUser();
        user._Password = EncryptionUtility.encrypt("secret1", EncryptionUtility.key);
        MyApplication.setPmUser(user);
        ProductMeService.lockDeviceController = new LockDeviceController();
        ProtectionModeActivity protection = Robolectric.buildActivity(ProtectionModeActivity.class).setup().get();
        // Building and resuming the activity alone records the mode "Protection".
        assertEquals("Protection", Prefs.getString("Mode", ""));

        // A down event with no up; 3 s of looper time is enough for the long press to register.
        protection.findViewById(R.id.this_layout)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, protection.findViewById(R.id.UnlockProtectionLayout).getVisibility());

        unlock(protection, "secret2");
        assertEquals("Wrong Password. Try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(protection).getNextStartedActivity());
        // A failed attempt leaves the mode as it was.
        assertEquals("Protection", Prefs.getString("Mode", ""));

        unlock(protection, "secret1");
        assertEquals("Unlocked", Prefs.getString("Mode", ""));
        Intent menu = shadowOf(protection).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        // The reorder flag brings an existing main menu to the front rather than stacking a new
        // one.
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void withoutAReadableStoredPasswordAnEmptyEntryStaysInProtection() throws Exception {
        PmUser user = new PmUser();
        // A stored value that cannot be decrypted, so no entry can match it.
        user._Password = "unreadable";
        MyApplication.setPmUser(user);
        ProductMeService.lockDeviceController = new LockDeviceController();
        ProtectionModeActivity protection = Robolectric.buildActivity(ProtectionModeActivity.class).setup().get();

        unlock(protection, "");
        assertEquals("Wrong Password. Try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(protection).getNextStartedActivity());
        assertEquals("Protection", Prefs.getString("Mode", ""));
    }

    @Test
    public void wakingUpFromSleepHoldsTheScreenOnlyUntilTheScreenCloses() {
        Prefs.setPref(PDec.SLEEPING, true);
        ProductMeService.lockDeviceController = new LockDeviceController();
        ActivityController<ProtectionModeActivity> controller = Robolectric.buildActivity(ProtectionModeActivity.class).setup();

        controller.get().findViewById(R.id.WakeUpBtn).performClick();
        // Presses the positive (Yes) button of the confirmation dialog that the wake-up button
        // opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Yes
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Prefs.getBoolean(PDec.SLEEPING, true));
        // After waking, a wake lock is held and the SLEEPING pref is cleared.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller.pause().stop().destroy(); // the start-up screen opened over it clears it
        // Destroying the activity releases the wake lock it held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static void unlock(ProtectionModeActivity protection, String password) {
        ((EditText) protection.findViewById(R.id.ProtectionPassBox)).setText(password);
        protection.findViewById(R.id.UnlockProtectionBtn).performClick();
        // Idles so that the dialog or activity start posted by the click has happened before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
