/*
 * Checks which side, LAN or cloud, the app's calls reach, using a StubServer that records each
 * call with its channel. Before each test a free UDP port is chosen, the stub server is started,
 * the best-server address is cleared and the sync policy is set to local and cloud. After each
 * test the discovery and the stub server are stopped. Tests that need the LAN server make the stub
 * announce itself, then poll UdpDiscovery until it lists the stub's address before they log in or
 * sync. logIn and await count calls cumulatively, so the n-th log-in of a test is awaited as n.
 */
package networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import application.classlib.Device;
import application.classlib.PmUser;
import application.helpers.HandleMessages;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.LoginActivity;
import application.productmedev.MyApplication;
import application.productmedev.R;
import application.productmedev.SelectDeviceActivity;
import application.services.ProductMeService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerLibTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        try (DatagramSocket free = new DatagramSocket(0)) {
            NetworkConfig.udpPort = free.getLocalPort(); // no clash with other runs on this machine
        }
        server = StubServer.start();
        ProductMeService.bestServerAddress = null; // as in the app, the service class loads on the main thread
        context = RuntimeEnvironment.getApplication();
        Prefs.setPref(PDec.SYNC_POLICY, "2"); // local and cloud, as the interval status sets it
    }

    @After
    public void tearDown() {
        // Releases the UDP port and the stub server so the next test starts with neither.
        UdpDiscovery.getInstance(context).stopListen();
        StubServer.stop();
    }

    @Test
    public void logInGoesToTheAnnouncedLanServer() throws Exception {
        server.startAnnouncing();
        awaitDiscovered(UdpDiscovery.getInstance(context));

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_username)).setText("store1");
        ((EditText) activity.findViewById(R.id.login_password)).setText("secret1");
        activity.findViewById(R.id.login_btn).performClick();

        // Waits up to 30 s for the first DeviceLogIn call and checks it came in over the LAN.
        assertEquals("lan", server.await("DeviceLogIn", 1, 30000).channel);
        // Polls at most 100 times, 100 ms apart, running the main looper's pending tasks each time
        // so the login's result can start the next activity.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(SelectDeviceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoLanServerOrWhenTheSettingsSayCloudTheCloudAnswers() throws Exception {
        UdpDiscovery discovery = UdpDiscovery.getInstance(context);
        // No announcement has been made yet, so the discovery has no LAN address and the first
        // log-in goes to the cloud.
        assertEquals("cloud", logIn(1));

        server.startAnnouncing();
        awaitDiscovered(discovery);
        Prefs.setPref(PDec.IGNORE_LOCAL_SERVER, true);
        // Although the LAN server is now discovered, IGNORE_LOCAL_SERVER sends the second log-in
        // to the cloud.
        assertEquals("cloud", logIn(2));

        Prefs.setPref(PDec.IGNORE_LOCAL_SERVER, false);
        Prefs.setPref(PDec.SYNC_POLICY, "0");
        // With the flag cleared but sync policy "0", the third log-in still goes to the cloud.
        assertEquals("cloud", logIn(3));
    }

    @Test
    public void discoveryRunsAgainAfterTheServiceStoppedIt() throws Exception {
        UdpDiscovery discovery = UdpDiscovery.getInstance(context);
        // Waits up to 10 s for the socket, so the stop below acts on a listener that has bound its
        // port.
        for (int i = 0; i < 100 && discovery.socket == null; i++)
            Thread.sleep(100);
        discovery.stopListen(); // ProductMeService.onDestroy

        server.startAnnouncing();
        // The instance must listen again after being stopped; otherwise the stub's address is
        // never found and the assertion in awaitDiscovered fails.
        awaitDiscovered(UdpDiscovery.getInstance(context)); // the next onCreate
        assertTrue(ServerLib.checkBestServer());
    }

    @Test
    public void discoveryStopsWithTheServiceWhenAnotherAppHoldsItsPort() throws Exception {
        // The port is bound here first, so the discovery cannot own a socket on it; the test
        // passes if stopListen returns without throwing.
        try (DatagramSocket taken = new DatagramSocket(NetworkConfig.udpPort)) {
            UdpDiscovery.getInstance(context).stopListen(); // ProductMeService.onDestroy: no socket of its own
        }
    }

    @Test
    public void contentSyncAsksTheLanServerAndThenSyncsFromIt() throws Exception {
        PmUser user = new PmUser();
        user._CountryID = "GR";
        user._BranchID = "B1";
        user._CompanyID = "C1";
        Device device = new Device();
        device._ID = "D1";
        MyApplication.setPmUser(user);
        MyApplication.setDevice(device);
        server.startAnnouncing();
        awaitDiscovered(UdpDiscovery.getInstance(context));

        // get() without create() gives the service object without running onCreate.
        ProductMeService service = Robolectric.buildService(ProductMeService.class).get();
        service.ExecuteSynchronizeAction(new ArrayList<>(Arrays.asList("My Library/photo1.png")));
        // Waits up to 30 s for the synchronize action started just above.
        ProductMeService.synchronizeActionAsync.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle(); // handleNextAction

        // The media-state query must reach the LAN server, and SYNC_LOCALLY must be set as a
        // result.
        assertEquals("lan", server.await("getMediaState", 1, 1000).channel);
        assertTrue(Prefs.getBoolean(PDec.SYNC_LOCALLY, false));
        // Waits up to 60 s for the data sync itself, which must also reach the LAN server.
        HandleMessages.sync.get(60, TimeUnit.SECONDS);
        assertEquals("lan", server.await("SynchronizeData", 1, 1000).channel);
    }

    /** Logs in as LoginActivity does and answers which side got the n-th log-in. */
    private String logIn(int n) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        new application.servicehandlers.Login(context, activity).execute("store1", "x");
        // n counts this test's DeviceLogIn calls so far; assertNotNull fails the test if await
        // yields null.
        StubServer.Call call = server.await("DeviceLogIn", n, 30000);
        assertNotNull(call);
        return call.channel;
    }

    private static void awaitDiscovered(UdpDiscovery discovery) throws InterruptedException {
        // Polls at most 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && discovery.serverAddresses.isEmpty(); i++)
            Thread.sleep(100);
        // The first listed address must be the stub's LAN endpoint on loopback.
        assertEquals("http://127.0.0.1:" + StubServer.LAN_PORT, discovery.serverAddresses.get(0));
    }
}
