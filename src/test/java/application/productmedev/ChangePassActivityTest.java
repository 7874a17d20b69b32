/*
 * Tests ChangePassActivity against the stub server with the stub's user store1 signed in. setUp
 * copies that user from the server's data into Session and MyApplication, so all three places
 * start with the same password. Each test types an old and a new password and clicks the change
 * button through change(). A right old password must leave the same new encrypted value on the
 * server, in the session and in the cached user. A wrong one must show an error and leave the
 * server and session as they were.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import application.classlib.PmUser;
import application.helpers.EncryptionUtility;
import application.helpers.Session;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChangePassActivityTest {

    StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        Context context = RuntimeEnvironment.getApplication();
        // Picks the store1 record out of the stub's users array; a later record with the same name
        // would overwrite an earlier one in both stores.
        for (JsonElement u : server.data().getAsJsonArray("users"))
            if (u.getAsJsonObject().get("_UserName").getAsString().equals("store1")) {
                PmUser user = new Gson().fromJson(u, PmUser.class);
                Session.setPmuser(context, user);
                MyApplication.setPmUser(user);
            }
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void theRightOldPasswordChangesItForTheSavedUserAndTheServer() throws Exception {
        ChangePassActivity activity = change("secret1", "newSecret");

        // The assertions compare ciphertexts, so they rely on encrypt giving the same output each
        // time for the same text and key.
        String encrypted = EncryptionUtility.encrypt("newSecret", EncryptionUtility.key);
        assertEquals(encrypted, server.storedPassword("store1"));
        assertEquals(encrypted, Session.getPmuser(activity)._Password);
        assertEquals(encrypted, MyApplication.getPmUser()._Password);
        assertEquals("Password changed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aWrongOldPasswordIsToldAndNothingChanges() throws Exception {
        String before = server.storedPassword("store1");

        ChangePassActivity activity = change("wrong", "newSecret");

        assertEquals("Wrong password. Try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(before, server.storedPassword("store1"));
        assertEquals(before, Session.getPmuser(activity)._Password);
    }

    private static ChangePassActivity change(String oldPass, String newPass) throws InterruptedException {
        ChangePassActivity activity = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.OldPassTxt)).setText(oldPass);
        ((EditText) activity.findViewById(R.id.NewPassTxt)).setText(newPass);
        activity.ChangePassBtn.performClick();
        // The visible button is taken as the sign the request has ended; polls at most 300 × 50 ms
        // = 15 s, idling the looper, and returns either way.
        for (int i = 0; i < 300 && activity.ChangePassBtn.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
