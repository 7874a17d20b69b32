/*
 * Checks how the device handles the "@AllPmBos" list a LAN butler sends over UDP. Each test first
 * seeds the database with two operations at timestamp "0" and sets the user's branch and the
 * device id that the messages name. It then picks a free UDP port before UdpDiscovery is obtained,
 * and stops listening afterwards. The test sends lists over loopback, repeating each until a
 * preference shows the expected operations have run. From the preferences it then tells which
 * operations ran again.
 */
package networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import application.classlib.DatabaseHandler;
import application.classlib.Device;
import application.classlib.PmButlerOperation;
import application.classlib.PmUser;
import application.controllers.LockDeviceController;
import application.helpers.HandleMessages;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.MyApplication;
import application.services.ProductMeService;

/** A LAN butler sends all its operations each time ("@AllPmBos" over UDP); each runs once per new timestamp. */
@RunWith(RobolectricTestRunner.class)
public class ButlerOperationsTest {
    /**
     * Singleton database that holds each butler operation's last timestamp, looked up by operation
     * name.
     */
    private DatabaseHandler db;
    private UdpDiscovery discovery;

    @Before
    public void listen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        db = DatabaseHandler.getInstance(context);
        // as ProductMeService.initOperations seeds them at start
        db.addButlerOperation(new PmButlerOperation(HandleMessages.TAG_ENABLE_SECURITY, "0"));
        db.addButlerOperation(new PmButlerOperation(HandleMessages.TAG_EDIT_PREFERENCE, "0"));
        ProductMeService.lockDeviceController = new LockDeviceController();
        PmUser user = new PmUser();
        user._BranchID = "B1";
        Device device = new Device();
        device._ID = "D1";
        // "B1" and "D1" match the _branchID and _deviceID written into each message below.
        MyApplication.setPmUser(user);
        MyApplication.setDevice(device);
        try (DatagramSocket free = new DatagramSocket(0)) {
            NetworkConfig.udpPort = free.getLocalPort(); // no clash with other runs on this machine
        }
        // Obtained after udpPort is set, so the discovery uses the free port chosen above.
        discovery = UdpDiscovery.getInstance(context);
    }

    @After
    public void stopListening() {
        discovery.stopListen();
    }

    @Test
    public void anOperationRunsOncePerNewTimestampAndAnEditPreferenceIsTimedUnderItsName() throws Exception {
        // First list: an edit preference at "50" that sets _BlockCamera, and enable security at
        // "100"; both are done once LockChargerPref and BLOCK_CAMERA are true.
        butlerSendsUntil(() -> Prefs.getBoolean("LockChargerPref", false) && Prefs.getBoolean(PDec.BLOCK_CAMERA, false),
                HandleMessages.TAG_EDIT_PREFERENCE + "@{\"_BlockCamera\":true}", "50", HandleMessages.TAG_ENABLE_SECURITY, "100");
        // The operation was sent as TAG_EDIT_PREFERENCE + "@{...}", yet its timestamp "50" is
        // stored under the bare TAG_EDIT_PREFERENCE.
        assertEquals("50", db.getButlerOperation(HandleMessages.TAG_EDIT_PREFERENCE)._Timestamp);

        // Clears both flags so the next round shows only what runs in it.
        Prefs.setPref("LockChargerPref", false);
        Prefs.setPref("LockEarphonesPref", false);
        // the same operation again, with a new one after it that shows the list has run
        butlerSendsUntil(() -> Prefs.getBoolean("LockEarphonesPref", false), HandleMessages.TAG_ENABLE_SECURITY, "100",
                HandleMessages.TAG_ENABLE_HEADPHONES_SECURITY, "150");
        // The headphones operation at "150" ran, yet enable security at the unchanged "100" did
        // not run again, so LockChargerPref stays false.
        assertFalse(Prefs.getBoolean("LockChargerPref", false));

        // Timestamp "200" is new, so enable security runs once more and sets LockChargerPref.
        butlerSendsUntil(() -> Prefs.getBoolean("LockChargerPref", false), HandleMessages.TAG_ENABLE_SECURITY, "200");
    }

    /** Sends the operations (name, timestamp, ...) as the butler does, again while a datagram may be lost. */
    private static void butlerSendsUntil(BooleanSupplier done, String... operations) throws Exception {
        // Takes operations as name, timestamp pairs; an odd count runs past the array end on
        // operations[i + 1]. For example ("X", "50") becomes {"_Operation":"X","_Timestamp":"50"}.
        // Gson quotes and escapes the name, which lets the edit-preference name carry its own
        // JSON; the timestamp is inserted as it is.
        StringBuilder ops = new StringBuilder();
        for (int i = 0; i < operations.length; i += 2)
            ops.append(i == 0 ? "" : ",").append("{\"_Operation\":").append(new com.google.gson.Gson().toJson(operations[i]))
                    .append(",\"_Timestamp\":\"").append(operations[i + 1]).append("\"}");
        byte[] message = ("@AllPmBos{\"_MyOperations\":[" + ops + "],\"_deviceID\":\"D1\",\"_branchID\":\"B1\",\"_butlerID\":\"LanButler\"}")
                .getBytes("UTF-8");
        // Up to 50 sends, 200 ms apart (about 10 s). Each loop checks done first, so sending stops
        // as soon as the effect shows.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), NetworkConfig.udpPort));
            }
            Thread.sleep(200);
        }
        // Fails the test if the effect never showed within those sends.
        assertTrue(done.getAsBoolean());
    }
}
