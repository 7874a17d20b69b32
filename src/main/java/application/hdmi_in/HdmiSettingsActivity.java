package application.hdmi_in;

import android.app.Activity;
import android.os.Bundle;

import application.productmedev.R;

/**
 * Hosts the HDMI-input settings that SettingsActivity opens.
 */
public class HdmiSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs on every creation. replace swaps out a fragment restored from savedInstanceState
        // instead of stacking a second one.
        super.onCreate(savedInstanceState);
        // The fragment sets hdmisettings_layout as the content view before its list goes into hdmi_prefs.
        getFragmentManager().beginTransaction().replace(R.id.hdmi_prefs, new HdmiPreferenceFragment()).commit();
    }
}
