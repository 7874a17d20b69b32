/*
 * Robolectric tests check that the QR and NFC scanner activities finish with RESULT_OK and the
 * text they read in the "scannerResult" extra. A third test checks that the NFC scanner stays open
 * on a device without NFC hardware; assertResult holds the checks the first two share.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.budiyev.android.codescanner.CodeScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class ScannersTest {

    @Test
    public void theQrScannerHandsBackTheTextOfTheCodeItSaw() {
        QrCodeScanner scanner = Robolectric.buildActivity(QrCodeScanner.class).setup().get();

        ((CodeScannerView) scanner.findViewById(R.id.scannerView)).scanned("PM-1234");
        shadowOf(Looper.getMainLooper()).idle();

        assertResult(scanner, "PM-1234");
    }

    @Test
    public void theNfcScannerHandsBackTheMessagesOfTheTagItRead() {
        // Both the NFC hardware flag and the NFC system feature are set, so the scanner finds NFC
        // present.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<NfcScanner> controller = Robolectric.buildActivity(NfcScanner.class).setup();
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "PM-1234"));

        // newIntent delivers an NDEF-discovered intent to the running activity, as when a tag is
        // read while it is in front.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message}));

        // The expected result is the NdefMessage's toString form, not the text inside its record.
        assertResult(controller.get(), message.toString());
    }

    @Test
    public void theNfcScannerOpensOnADeviceWithoutNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(false);

        // pause() also runs the scanner's onPause with no NFC hardware, and the activity must
        // still not be finishing.
        NfcScanner scanner = Robolectric.buildActivity(NfcScanner.class).setup().pause().get();

        assertFalse(scanner.isFinishing());
    }

    private static void assertResult(Activity scanner, String read) {
        ShadowActivity shadow = shadowOf(scanner);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(read, shadow.getResultIntent().getStringExtra("scannerResult"));
    }
}
