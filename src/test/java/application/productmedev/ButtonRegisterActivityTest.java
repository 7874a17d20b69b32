/*
 * Runs ButtonRegisterActivity against the stub server and a fake USB serial device. The test saves
 * a pick-up app whose packet lists position 2 with a button and position 1 without one. It
 * registers a USB device with permission granted and opens the activity, which must list both
 * positions in order. Bytes fed to the device form a button ID that goes to the server's
 * CheckPairMeBtnForRegister and is refused; after leaving and returning the rows stay as they
 * were. Save posts the positions to RegisterPairMeButtons, and a save with the server stopped must
 * report failure.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import application.classlib.Apps.AppsJson;
import application.classlib.Device;
import application.classlib.PmUser;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ButtonRegisterActivityTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void aPressedButtonIsCheckedWithTheServerAndRefusedUnlicensedAndSaveSendsThePositions() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        Context context = RuntimeEnvironment.getApplication();
        PmUser user = new PmUser();
        user._CompanyID = "C1";
        user._BranchID = "B1";
        Device device = new Device();
        device._ID = "D1";
        MyApplication.setPmUser(user);
        MyApplication.setDevice(device);
        // the synced content's pick-up app: a pick-up position, then one button
        new Gson().fromJson("{Apps:[{AppType:PickUp,AppPacketJson:'var appJson = {\"PairMeID\":\"PM1\","
                + "\"Devices\":[{\"No\":2,\"BtnCode\":\"BTN00001\"},{\"No\":1}]};'}]}", AppsJson.class)
                .SaveJson(context, "Content");
        // A USB device is built and registered with the shadow UsbManager with the second argument
        // true, so the activity finds it attached and permitted.
        UsbDevice arduino = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 2, 0, 0, "Arduino",
                "Uno", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(arduino, true);

        ActivityController<ButtonRegisterActivity> controller = Robolectric.buildActivity(ButtonRegisterActivity.class).setup();
        ButtonRegisterActivity register = controller.get();
        LinearLayout rows = register.findViewById(R.id.reg_btns_positionsLayout);
        // The rows come from the saved packet: No 1 has no BtnCode and shows as the pick-up
        // position, No 2 shows its code, and they are listed by number rather than packet order.
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("1 - PICK UP POSITION", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("2 - BTN00001", ((TextView) rows.getChildAt(1)).getText().toString());

        // The ID arrives split over two reads, "BTN0" and "0042"; the request asserted below shows
        // the activity joined them into BTN00042.
        CdcAcmSerialDriver.feed(arduino, "BTN0".getBytes());
        CdcAcmSerialDriver.feed(arduino, "0042".getBytes());
        // The refusal dialog is the sign the server check has come back.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("BTN00042", server.lastRequest("CheckPairMeBtnForRegister").get("ButtonID").getAsString());
        assertEquals("Button is not licensed by ProductMe",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused button leaves position 2 with its old code.
        assertEquals("2 - BTN00001", ((TextView) rows.getChildAt(1)).getText().toString());

        // away and back: the load runs again, the rows stay as they were
        controller.pause().stop().restart().resume(); // restart() runs onStart too
        View loader = register.findViewById(R.id.btn_reg_activity_loader);
        // Once the loader is gone the repeated load has finished; still two rows means it did not
        // append duplicates.
        waitUntil(() -> loader.getVisibility() == View.GONE);
        assertEquals(2, rows.getChildCount());

        register.findViewById(R.id.reg_btn_save).performClick();
        // The refusal dialog stays the latest until the save's appears, so getLatestAlertDialog is
        // not null here and the "Your" prefix tells the new one apart.
        waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Your"));
        JsonObject saved = server.lastRequest("RegisterPairMeButtons");
        assertEquals("PM1", saved.get("PairMeID").getAsString());
        // Only the row with a button is sent and the pick-up position is left out; the one button
        // goes with No 1 although its row reads 2.
        assertEquals("[{\"ButtonID\":\"BTN00001\",\"No\":1}]", saved.get("Positions").toString());
        assertEquals("Your changes have been saved. Please synchronize device",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        StubServer.stop(); // a save that reaches no server is told as failed
        register.findViewById(R.id.reg_btn_save).performClick();
        // Waits for a dialog starting "Register", which the earlier success message does not.
        waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Register"));
        assertEquals("Register buttons failed. Try again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Polls up to 200 × 50 ms = 10 s, idling the main looper between checks; it returns without
     * failing on timeout, so the next assertion reports the problem.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
