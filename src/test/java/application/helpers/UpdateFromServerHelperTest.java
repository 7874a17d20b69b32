/*
 * Checks that, under the ONLY_LOCAL update policy, an update the LAN server does not hold is not
 * fetched from its cloud address. The test points discovery at a free UDP port, starts the stub
 * server and lets it announce itself. It then hands Check4Update a response whose library path the
 * LAN server lacks. It expects the result "noServer" and no download recorded by the stub.
 * tearDown stops discovery and the stub so the next test starts without them.
 */
package application.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.util.Collections;

import RalvoNor.CheckUpdatesResponse;
import application.servicehandlers.Check4Update;
import networking.NetworkConfig;
import networking.UdpDiscovery;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateFromServerHelperTest {

    @After
    public void tearDown() {
        UdpDiscovery.getInstance(RuntimeEnvironment.getApplication()).stopListen();
        StubServer.stop();
    }

    @Test
    public void anOnlyLocalUpdateThatTheLanServerHasNotGotIsNotFetchedFromTheCloud() throws Exception {
        try (DatagramSocket free = new DatagramSocket(0)) {
            // The probe socket closes as the try ends, so its port is free again before the stub
            // server and discovery start below.
            NetworkConfig.udpPort = free.getLocalPort(); // no clash with other runs on this machine
        }
        StubServer server = StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        UdpDiscovery discovery = UdpDiscovery.getInstance(context);
        server.startAnnouncing();
        // Waits at most 100 × 100 ms = 10 s for discovery to record an announced address, and does
        // not fail on its own if none arrives.
        for (int i = 0; i < 100 && discovery.serverAddresses.isEmpty(); i++)
            Thread.sleep(100);
        Prefs.setPref(PDec.UPDATE_POLICY, SyncWithServerHelper.SyncPolicy.ONLY_LOCAL.value);

        CheckUpdatesResponse resp = new CheckUpdatesResponse();
        resp._AppCode = 166;
        resp._HasUpdates = true;
        resp._LibraryPath = "productme-166.apk"; // not (yet) on the LAN server
        resp._UpdatePath = "http://localhost:" + StubServer.CLOUD_PORT + "/Versions/Android/productme-166.apk";
        String apk = Environment.getExternalStorageDirectory() + "/Apk/productme.apk";

        assertEquals("noServer", new Check4Update(null, context, false, apk, false).checkAndDownload(resp));
        assertEquals(Collections.emptyList(), server.downloads());
    }
}
