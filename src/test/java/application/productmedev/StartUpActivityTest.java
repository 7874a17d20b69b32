/*
 * Robolectric tests cover where StartUpActivity sends the user and its prompts. It goes straight
 * to the main menu when a user and device are saved, and to login when everything is allowed. A
 * later permission result does not repeat a skipped battery or overlay prompt, and a blank exit
 * password with no stored user does not close the app. route polls for the next started activity,
 * and allowAll grants the manifest permissions, overlay and usage access.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import application.classlib.Device;
import application.classlib.PmUser;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.helpers.Session;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    @Before
    public void setUp() {
        // The process-wide cache outlives a test in Robolectric's sandbox.
        MyApplication.setPmUser(null);
        MyApplication.setDevice(null);
    }

    @Test
    public void withASavedUserAndDeviceItGoesStraightToTheMainMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PmUser user = new PmUser();
        user._ID = "U1";
        Device device = new Device();
        device._ID = "D1";
        // The user and device are saved through Session, where the launcher looks for them, and
        // not only in the application cache.
        Session.setPmuser(app, user);
        Session.setDevice(app, device);

        assertEquals(MainActivity.class.getName(), route());
    }

    @Test
    public void withoutThemItGoesToLogInOnceEverythingIsAllowed() throws Exception {
        allowAll();
        // Battery optimisation is also ignored, so no prompt stands between the launcher and the
        // login screen.
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);

        assertEquals(LoginActivity.class.getName(), route());
    }

    @Test
    public void aSkippedBatteryPromptIsNotShownAgainByALaterPermissionResult() throws Exception {
        String[] perms = allowAll(); // but the battery optimisation
        // A new int array is all zeros, which is PERMISSION_GRANTED for every permission.
        int[] granted = new int[perms.length];
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();

        // The first result brings up the battery prompt. After it is skipped, a second identical
        // result must not create another dialog, so the latest dialog must still be the same
        // object.
        activity.onRequestPermissionsResult(1, perms, granted);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // SKIP
        shadowOf(Looper.getMainLooper()).idle();
        activity.onRequestPermissionsResult(1, perms, granted);

        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aSkippedOverlayPromptIsNotAskedForAgainByALaterPermissionResult() throws Exception {
        String[] perms = allowAll();
        // Overlay permission is withdrawn and battery optimisation is ignored, so the prompt that
        // appears is the overlay one.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
        int[] granted = new int[perms.length];
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();

        activity.onRequestPermissionsResult(1, perms, granted);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // SKIP
        shadowOf(Looper.getMainLooper()).idle();
        // The last permission request is recorded after the skip; a second result must not make a
        // new request.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(1, perms, granted);

        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withoutAReadableStoredPasswordABlankEntryDoesNotCloseTheApp() {
        // The activity is only created, with no setup, so no lifecycle method and no routing runs
        // before showExitDialog.
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).get(); // no user stored

        activity.showExitDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // OK
        shadowOf(Looper.getMainLooper()).idle();

        // Pressing OK with nothing typed must give the wrong-password message, and the
        // crash-closed flag must stay false.
        assertEquals("Wrong Password. Please try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Prefs.getBoolean(PDec.CLOSED_FROM_CRASH, false));
    }

    /** The runtime permissions, overlay and usage access, as the device's owner allows them. */
    private static String[] allowAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] perms = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(perms);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        return perms;
    }

    /** Starts the launcher screen and answers which screen it opens (UIAsync runs on an Rx io thread). */
    private static String route() throws InterruptedException {
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        Intent next = null;
        // Polls up to 200 times 50 ms (10 seconds), idling the main looper each time. If no
        // activity starts in that time, next stays null and the line below throws, failing the
        // test.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next.getComponent().getClassName();
    }
}
