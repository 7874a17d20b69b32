/*
 * Checks that a Status message is answered only once a device is set. The message is run once with
 * no device and once with one, against a stub server that records calls. Exactly one
 * SendStatusToButler call must arrive, addressed to the requesting user and carrying the device's
 * status JSON.
 */
package application.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import application.classlib.Device;
import application.productmedev.MyApplication;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HandleMessagesTest {

    /**
     * Stops the stub server after each test, a failed one included, so it does not outlive the
     * test.
     */
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void aStatusRequestIsAnsweredOnceADeviceIsChosen() throws Exception {
        StubServer server = StubServer.start();
        // the battery state a device always has (GetStatus reads it)
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        MyApplication.setDevice(null); // none chosen yet, nor kept in the session
        // The message is comma-separated: the tag, then U1, which the reply is sent to as UserID,
        // then a field these checks do not look at.
        HandleMessages.ExecuteMsg("Status,U1,x", null);

        Device device = new Device();
        device._ID = "D1";
        MyApplication.setDevice(device);
        HandleMessages.ExecuteMsg("Status,U1,x", null);

        // Waits up to 30 seconds for the first call; the second await must find no further call
        // within half a second, which shows the message sent without a device produced nothing.
        StubServer.Call call = server.await("SendStatusToButler", 1, 30000);
        assertEquals("U1", call.params.get("UserID"));
        assertTrue(call.params.get("message").startsWith("Status Response,{\"_DeviceID\":\"D1\""));
        assertNull(server.await("SendStatusToButler", 2, 500));
    }
}
