/*
 * Tests LoginActivity against the stub server. setUp clears the cached user and device and starts
 * the stub. logIn types a name and password, clicks the login button and waits for the button to
 * show again. The right password must start SelectDeviceActivity, cache and save the user and
 * later apply the company's device preferences. A wrong one must show an error and cache no user.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import application.helpers.PDec;
import application.helpers.Prefs;
import application.helpers.Session;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        // The process-wide cache outlives a test in Robolectric's sandbox.
        MyApplication.setPmUser(null);
        MyApplication.setDevice(null);
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void theRightPasswordSavesTheUserTakesTheCompanysPrefsAndOpensDeviceChoice() throws Exception {
        LoginActivity activity = logIn("store1", "secret1");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("B1", MyApplication.getPmUser()._BranchID);
        // The saved user is read back through Session, apart from the MyApplication copy checked
        // just before.
        assertEquals("U1", Session.getPmuser(RuntimeEnvironment.getApplication())._ID);

        // GetDevicePrefs for the user's company (C1: landscape, browsers blocked).
        for (int i = 0; i < 300 && !Prefs.getString(PDec.ORIENT_PREF, "").equals("l"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The prefs arrive after the login itself, so the loop above waits up to 300 × 50 ms = 15
        // s for the orientation to read "l"; these checks fail if it never did.
        assertEquals("l", Prefs.getString(PDec.ORIENT_PREF, ""));
        assertTrue(Prefs.getBoolean(PDec.BLOCK_BROWSERS, false));
    }

    @Test
    public void aWrongPasswordIsToldOnTheScreen() throws Exception {
        LoginActivity activity = logIn("store1", "wrong");

        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView error = (TextView) activity.findViewById(R.id.login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().startsWith("Log-in failed"));
        // A failed login must leave the cache that setUp cleared still empty.
        assertNull(MyApplication.getPmUser());
    }

    private static LoginActivity logIn(String user, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        // The visible button is taken as the sign the login request has ended; polls at most 300 ×
        // 50 ms = 15 s.
        for (int i = 0; i < 300 && activity.findViewById(R.id.login_btn).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
