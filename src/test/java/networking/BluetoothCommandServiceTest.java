/*
 * Checks that ProductMeService, once told over RxBus that a TV advisor is active, brings its
 * Bluetooth command link to STATE_CONNECTED with the bonded device. The session device, the
 * advisor's only group and the selected id are set up first; the group's Description equals the
 * bonded device's name, and the selected id equals the group's DeviceID. The service is created
 * only after the UDP port is chosen. The link is then stopped, the service destroyed, and the
 * state read last.
 */
package networking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import application.classlib.Apps.TvAdvisor.BltMsg;
import application.classlib.Apps.TvAdvisor.TvAdvisor;
import application.classlib.Apps.TvAdvisor.TvAdvisorGroup;
import application.classlib.Device;
import application.helpers.PDec;
import application.helpers.RxBus;
import application.helpers.Session;
import application.services.ProductMeService;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommandServiceTest {

    @Test
    public void theServiceConnectsToTheBondedDeviceOfTheSelectedTvAdvisorGroup() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        device._ID = "D1";
        device._Name = "Tablet 1";
        Session.setDevice(context, device);
        TvAdvisorGroup group = new TvAdvisorGroup();
        group.Description = "TV Box";
        group.DeviceID = "G1";
        TvAdvisor advisor = new TvAdvisor();
        advisor.TvGroups = new ArrayList<>(Collections.singletonList(group));
        // "G1" is the same value as group.DeviceID above, so the selection points at that group.
        PDec.TvAdvisorPrefs.setSelectedId("G1");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice box = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(box).setName("TV Box");
        shadowOf(adapter).setBondedDevices(Collections.singleton(box));

        // Port 0 makes the OS pick a free port; the socket is closed at once, so the port is
        // unbound again before the service needs it.
        try (DatagramSocket free = new DatagramSocket(0)) {
            NetworkConfig.udpPort = free.getLocalPort(); // for the service's discovery: no clash with other runs
        }
        ServiceController<ProductMeService> service = Robolectric.buildService(ProductMeService.class).create();
        BltMsg msg = new BltMsg();
        msg.hasActiveTvAdvisor = true;
        msg.tvadvisor = advisor;
        RxBus.getInstance().post(msg);
        // Advances the main looper's clock by 5 seconds and runs every task posted to it that
        // falls due in that span, including the handling of the posted message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Held in a local so the assertion reads the same link object after stopTvAdvBlt and
        // destroy have run.
        BluetoothCommandService link = ProductMeService.mCommandService;
        // Waits in real time for at most 50 × 100 ms = 5 s and stops early once connected; if it
        // never connects, the assertion reports the last state.
        for (int i = 0; i < 50 && link.getState() != BluetoothCommandService.STATE_CONNECTED; i++)
            Thread.sleep(100);
        ProductMeService.stopTvAdvBlt();
        // Waits at most 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && (ProductMeService.udpDiscover == null || ProductMeService.udpDiscover.socket == null); i++)
            Thread.sleep(100); // the service's start in the background is that far
        service.destroy();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("|ANR-WatchDog|")) t.interrupt();
        assertEquals(BluetoothCommandService.STATE_CONNECTED, link.getState());
    }
}
