/*
 * Drives the TV advisor licence page as a Robolectric activity against the stub server. It logs in
 * twice, first with a wrong password and then with the right one, and compares the message of the
 * dialog each login brings up. It then checks that the back logo opens the main menu. The logIn
 * helper fills in the form, clicks the login button and pumps the main looper until a dialog other
 * than the one seen before is shown.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TvAdvisorLicensePageTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void logInAsksTheServerForLicencesAndTellsWhatItAnswered() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        TvAdvisorLicensePage page = Robolectric.buildActivity(TvAdvisorLicensePage.class).setup().get();

        assertEquals("Wrong username or password. Please try again.", logIn(page, "store1", "secret2"));
        // the licence stand-in offers no licence
        assertEquals("You do not have available Tv Advisor licenses.", logIn(page, "store1", "secret1"));
        // The last GetTvAdvisorLicenses request the server recorded must carry the user name typed
        // in the second login.
        assertEquals("store1", server.lastRequest("GetTvAdvisorLicenses").get("UserName").getAsString());

        page.findViewById(R.id.activate_tvadv_pm_logo_back).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    private static String logIn(TvAdvisorLicensePage page, String user, String password) throws InterruptedException {
        // Kept by reference so that the loop below can tell when a newer dialog has replaced it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) page.findViewById(R.id.activate_tvadv_username)).setText(user);
        ((EditText) page.findViewById(R.id.activate_tvadv_pass)).setText(password);
        page.findViewById(R.id.activate_tvadv_login).performClick();
        // Up to 200 rounds of 50 ms, about 10 s in all, because the server's reply arrives off the
        // main thread and the dialog appears only once the main looper runs the queued work.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reads the latest dialog whether or not a new one came within the time limit.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
