/*
 * Opens MainActivity with a user and device taken from the stub server's data and checks what its
 * menu does. openMenu copies the chosen user and device into Session and MyApplication and builds
 * the activity. The tests start a sync and wait on HandleMessages.sync, run an update check, click
 * each menu entry, send butler messages through HandleMessages.ExecuteMsg and broadcast service
 * and headset intents. Each expects its result as a started activity, a dialog, a file, a
 * preference or a view state. setUp resets the stub and clears the shared sync handle; tearDown
 * stops the stub.
 */
package application.productmedev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import application.classlib.Device;
import application.classlib.PmUser;
import application.helpers.HandleMessages;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.helpers.Session;
import application.services.ProductMeService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        HandleMessages.sync = null; // a sync of an earlier test, whose main looper is gone, never finishes
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void syncDownloadsTheContentEnablesTheMenuAgainAndStartsTheShow() throws Exception {
        MainActivity activity = openMenu("store1", "D1");

        activity.findViewById(R.id.syncBtn).performClick();
        // Idles once so the click's immediate UI change runs while the sync itself is still
        // pending, leaving the button disabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.syncBtn).isEnabled());
        // sync is a future: get blocks this thread up to 60 s until the sync has run, and the idle
        // after it lets the work posted to the main looper update the menu.
        HandleMessages.sync.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PmHelper.CanStartShowMe(context));
        // The stub's photo1.png is expected in the files dir after the sync.
        assertTrue(new File(context.getFilesDir(), "Content_photo1.png").exists());
        assertTrue(activity.findViewById(R.id.syncBtn).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.syncProg).getVisibility());
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), show.getComponent().getClassName());
    }

    @Test
    public void aModeSetWhileTheAppIsStartedOverGoesOnFromTheMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Turns on HDMI input in device D1's content on the stub before the menu opens, so the
        // sync brings it down.
        server.content("D1").getAsJsonObject("_Content").getAsJsonObject("_ContentSettings").addProperty("_HdmiInputSelected", true);
        MainActivity activity = openMenu("store1", "D1");
        activity.findViewById(R.id.syncBtn).performClick();
        HandleMessages.sync.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        // with HDMI input the end of the sync starts the app over; its menu opens the HDMI show
        assertEquals(StartUpActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
        // A fresh MainActivity stands for the menu after the restart; its first started activity
        // must be the show.
        Intent show = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), show.getComponent().getClassName());
        ActivityController<MediaActivity> media = Robolectric.buildActivity(MediaActivity.class, show).setup();
        // The show is expected to come up with surfaceView visible.
        assertEquals(View.VISIBLE, media.get().surfaceView.getVisibility());
        // Closes the show before the protection step.
        media.pause().stop().destroy();

        // protection ordered while the app is closed
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        HandleMessages.ExecuteMsg(HandleMessages.TAG_PROTECTION_MODE_KEEP_SETTINGS, null);
        assertEquals(StartUpActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
        // The restarted menu is expected to go on into protection mode.
        assertOpens(Robolectric.buildActivity(MainActivity.class).setup().get(), ProtectionModeActivity.class);
    }

    @Test
    public void aDeviceWithNoContentGetsTheNoMediaDialog() throws Exception {
        // Removes photo1.png from D3's media on the stub, leaving that device nothing to show.
        server.removeMedia("D3", null, "photo1.png");
        MainActivity activity = openMenu("store2", "D3");

        activity.findViewById(R.id.syncBtn).performClick();
        HandleMessages.sync.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No media found for this device.", shadowOf(dialog).getMessage().toString());
        // After the no-media outcome the sync button is usable again and no show starts.
        assertTrue(activity.findViewById(R.id.syncBtn).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateCheckDownloadsWhatTheServerOffersAndInstallHandsTheApkOn() throws Exception {
        MainActivity activity = openMenu("store2", "D3"); // branch B2 is offered version 165
        // check and install are fields of the activity: the update button and the one expected to
        // appear after a download.
        activity.check.performClick();
        // Waits up to 600 × 50 ms = 30 s for the download to finish and install to appear.
        waitUntil(() -> activity.install.getVisibility() == View.VISIBLE);

        assertEquals("There is a new version downloaded.Please press install to update.",
                activity.resultTxt.getText().toString());
        assertEquals(View.GONE, activity.progressbar.getVisibility());
        // Byte equality with the file the stub serves shows the full APK landed at
        // Apk/productme.apk on external storage.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/Versions/Android/productme-165.apk").toPath()),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Apk/productme.apk").toPath()));

        activity.install.performClick();
        // The installer intent is looked for on the application, not on the activity.
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void eachEntryOpensItsScreen() {
        MainActivity activity = openMenu("store1", "D1");

        // getNextStartedActivity removes the intent it returns, so each check sees only the screen
        // its own click opened.
        assertOpens(activity, R.id.protectionBtn, ProtectionModeActivity.class);
        Intent settings = assertOpens(activity, R.id.settingsBtn, SettingsActivity.class);
        // Settings is told it was opened from the menu.
        assertEquals("MAIN", settings.getStringExtra("FROM"));
        assertOpens(activity, R.id.changePasswordBtn, ChangePassActivity.class);
        assertOpens(activity, R.id.registerBtnsBtn, ButtonRegisterActivity.class);
        assertOpens(activity, R.id.tvAdvisorBtn, TvAdvisorLicensePage.class);
        assertOpens(activity, R.id.privacyPolicyBtn, PrivacyPolicyActivity.class);
    }

    @Test
    public void butlerCommandsReachTheMenu() {
        MainActivity activity = openMenu("store1", "D1");

        // nothing synchronized yet, so the show button says there is nothing to show
        activity.findViewById(R.id.showBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No media found for this device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Fields are split by semicolons; the menu is expected to show the spot and position from
        // them.
        HandleMessages.ExecuteMsg("NewPosition;Door;3", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spot: Door   Position: 3", ((TextView) activity.findViewById(R.id.storePlanTxt)).getText().toString());

        // The same protection message as in the restart test, but with the menu open it must open
        // ProtectionModeActivity straight from the activity.
        HandleMessages.ExecuteMsg(HandleMessages.TAG_PROTECTION_MODE_KEEP_SETTINGS, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent protection = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProtectionModeActivity.class.getName(), protection.getComponent().getClassName());
    }

    @Test
    public void theServiceScreenshotRequestAndAnUnplugWhileGuardedReachTheMenu() {
        MainActivity activity = openMenu("store1", "D1");

        // The message extra names the request; the menu must save screenshot.jpeg and record the
        // name under SCREENSHOT_CNTNAME.
        activity.sendBroadcast(new Intent(ProductMeService.MENU_SCREEN).putExtra("message", ProductMeService.MENU_SCREEN));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(activity.getFilesDir(), "screenshot.jpeg").exists());
        assertEquals(ProductMeService.MENU_SCREEN, Prefs.getString(PDec.SCREENSHOT_CNTNAME, ""));

        // Earphone lock on and the device in Protection mode make an unplug an alarm case.
        Prefs.setPref("LockEarphonesPref", true);
        Prefs.setPref("Mode", "Protection");
        // Sent as a plug-in then an unplug, with state 1 and then 0; the alarm is checked after
        // the pair.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
    }

    private MainActivity openMenu(String userName, String deviceId) {
        Context context = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        PmUser user = null;
        // The last record with a matching _UserName wins; with no match user stays null and null
        // is stored.
        for (JsonElement u : server.data().getAsJsonArray("users"))
            if (u.getAsJsonObject().get("_UserName").getAsString().equals(userName))
                user = gson.fromJson(u, PmUser.class);
        // The stub's device entry holds the Device under the key "device".
        Device device = gson.fromJson(server.device(deviceId).get("device"), Device.class);
        Session.setPmuser(context, user);
        Session.setDevice(context, device);
        MyApplication.setPmUser(user);
        MyApplication.setDevice(device);
        // Built last, after both stores hold the user and device.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks the entry, then checks the next started activity.
     */
    private static Intent assertOpens(MainActivity activity, int button, Class<?> screen) {
        activity.findViewById(button).performClick();
        return assertOpens(activity, screen);
    }

    /**
     * Checks the oldest started activity not yet taken by an earlier check and returns it for
     * further asserts.
     */
    private static Intent assertOpens(MainActivity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Waits at most 600 × 50 ms = 30 s, idling the main looper between checks; it does not fail on
     * timeout.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
