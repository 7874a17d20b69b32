/*
 * Replaces the host activity's layout with the HDMI settings screen, inflates its preferences and
 * makes the logo image close the activity; setContentView has to come before findViewById for the
 * image to be found.
 */
package application.hdmi_in;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.ImageView;

import application.productmedev.R;

public class HdmiPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setContentView(R.layout.hdmisettings_layout);
        addPreferencesFromResource(R.xml.hdmsettings);
        ImageView back = getActivity().findViewById(R.id.pm_logo_back);
        back.setOnClickListener(v-> getActivity().finish());
    }
}
