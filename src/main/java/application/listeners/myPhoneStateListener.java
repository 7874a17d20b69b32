/*
 * Saves the GSM signal strength reported by telephony as a string preference under
 * CELL_SIGNAL_STRENGTH each time it changes.
 */
package application.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import application.helpers.PDec;
import application.helpers.Prefs;

public class myPhoneStateListener extends PhoneStateListener {

	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		// Any exception is swallowed, so the previously stored value stays.
		try {
			super.onSignalStrengthsChanged(signalStrength);
			int signalStrengthValue = signalStrength.getGsmSignalStrength();

			Prefs.setPref(PDec.CELL_SIGNAL_STRENGTH, String.valueOf(signalStrengthValue));
		} catch (Exception e) {
		}
	}
}
