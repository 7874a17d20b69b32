package application.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import application.productmedev.ProtectionModeActivity;
import application.productmedev.StartUpActivity;

@RunWith(RobolectricTestRunner.class)
public class SleepWakeTest {

    @Test
    public void aSecuritySleepThenAWakeRestoresTheLockPrefs() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.setPref(PDec.STORE_HOURS_ENABLED, false);
        Prefs.setPref("LockChargerPref", false);
        Prefs.setPref("LockEarphonesPref", true);
        Prefs.setPref("LockSimCardPref", false);

        HandleMessages.ExecuteMsg(HandleMessages.TAG_SLEEP_SECURITY_ON, null);
        assertTrue(Prefs.getBoolean(PDec.SLEEPING, false));
        assertTrue(Prefs.getBoolean("LockChargerPref", false));
        assertTrue(Prefs.getBoolean("LockSimCardPref", false));
        assertEquals(ProtectionModeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        HandleMessages.ExecuteMsg(HandleMessages.TAG_WAKE_UP, null);
        assertFalse(Prefs.getBoolean(PDec.SLEEPING, true));
        assertFalse(Prefs.getBoolean("LockChargerPref", true));
        assertTrue(Prefs.getBoolean("LockEarphonesPref", false));
        assertFalse(Prefs.getBoolean("LockSimCardPref", true));
        assertEquals(StartUpActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
