package application.hdmi_in;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the HDMI-input settings that SettingsActivity opens.
 */
public class HdmiSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new HdmiPreferenceFragment()).commit();
    }
}
