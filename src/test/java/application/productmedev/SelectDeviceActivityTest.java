/*
 * A Robolectric test runs SelectDeviceActivity against StubServer. It waits for the device list to
 * load, picks the first device and starts. It then checks the next activity, the device and paired
 * device in the session, the cached device and the logged-in preference.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import application.classlib.PmUser;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.helpers.Session;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest {

    @Before
    public void setUp() {
        // The process-wide cache outlives a test in Robolectric's sandbox.
        MyApplication.setPmUser(null);
        MyApplication.setDevice(null);
        // Each test gets its own stub server, which is stopped again after the test.
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void pickingADeviceSavesItMarksItLoggedInAndOpensTheMainMenu() throws Exception {
        PmUser user = new PmUser();
        user._BranchID = "B1";
        MyApplication.setPmUser(user);

        SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        // The device list loads off the main thread, so this polls up to 300 times 50 ms (15
        // seconds), idling the main looper each time, until StartBtn becomes visible.
        for (int i = 0; i < 300 && activity.StartBtn.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = (ListView) activity.findViewById(R.id.select_device_list);
        // The count of 2 comes from the stub server's devices for branch B1.
        assertEquals(2, list.getAdapter().getCount()); // the branch's devices only
        // A click with no view, at position 0 and id 0, selects the first device before StartBtn
        // is pressed.
        list.performItemClick(null, 0, 0);
        activity.StartBtn.performClick();

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("D1", Session.getDevice(ctx)._ID);
        assertEquals("D1", MyApplication.getDevice()._ID);
        // The paired device P1 stored next to D1 also comes from the stub server's data.
        assertEquals("P1", Session.getPairedDevice(ctx)._ID);
        assertTrue(Prefs.getBoolean(PDec.LOGED_IN, false));
    }
}
