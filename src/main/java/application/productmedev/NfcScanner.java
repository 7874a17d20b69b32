/*
 * Waits for an NFC tag while in the foreground and returns its NDEF content to the caller.
 * onCreate builds a PendingIntent that routes tag intents back to this same activity. onResume
 * enables foreground dispatch with that intent, and onPause turns dispatch off, so tags are caught
 * only while the screen is showing. When a tag arrives, onNewIntent joins the toString of each
 * NDEF message into one string, puts it in the scannerResult extra and finishes with RESULT_OK.
 */
package application.productmedev;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;

public class NfcScanner extends Activity {
    private NfcAdapter nfcAdapter;
    private PendingIntent pIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_scanner);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // FLAG_ACTIVITY_SINGLE_TOP makes a tag intent reach the running instance through
        // onNewIntent instead of starting a new one.
        pIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is null on devices without NFC: there is nothing to scan with.
        if (nfcAdapter == null)
            return;
        // If NFC is switched off, the user is sent to the NFC settings. Dispatch is still enabled
        // on the next line regardless.
        if (!nfcAdapter.isEnabled()) {
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivityForResult(intent, 0);
        }
        nfcAdapter.enableForegroundDispatch(this, pIntent, null, null);

    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        StringBuilder sb = new StringBuilder();
        NdefMessage[] msgs = getNdefMessages(intent);

        // A tag with no NDEF messages still produces RESULT_OK, with an empty string as the
        // result.
        if (msgs != null && msgs.length > 0) {
            for (NdefMessage msg : msgs) {
                sb.append(msg.toString());
            }

        }
        // The result is attached to the intent that launched this activity, not to the tag intent.
        Intent ret = getIntent();
        ret.putExtra("scannerResult", sb.toString());
        setResult(RESULT_OK, ret);
        finish();
    }

    /**
     * Returns null when the intent carries no NDEF extra. Otherwise it casts each parcelable to
     * NdefMessage in its original order.
     */
    private NdefMessage[] getNdefMessages(Intent intent) {
        // Parse the intent
        NdefMessage[] msgs = null;
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }
        }
        return msgs;
    }
}
