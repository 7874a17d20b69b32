/*
 * Drives HandleMessages sleep and wake messages and checks their effects. A security sleep must
 * turn the lock prefs on, mark the device sleeping and open the protection screen; the wake must
 * restore the earlier lock values and return to the start-up screen. On a TV box, the store-hours
 * sleep and wake must send their CEC command lines through su, and the ticked reboot must run once
 * across two wakes. A fake su on the PATH logs each command to the file named by FAKE_SU_LOG.
 */
package application.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import application.productmedev.ProtectionModeActivity;
import application.productmedev.SettingsActivity;
import application.productmedev.StartUpActivity;

@RunWith(RobolectricTestRunner.class)
public class SleepWakeTest {

    @Test
    public void aSecuritySleepThenAWakeRestoresTheLockPrefs() {
        Application app = RuntimeEnvironment.getApplication();
        // The lock prefs start mixed, so the wake must bring each back to its own earlier value
        // rather than set them all one way.
        Prefs.setPref(PDec.STORE_HOURS_ENABLED, false);
        Prefs.setPref("LockChargerPref", false);
        Prefs.setPref("LockEarphonesPref", true);
        Prefs.setPref("LockSimCardPref", false);

        HandleMessages.ExecuteMsg(HandleMessages.TAG_SLEEP_SECURITY_ON, null);
        assertTrue(Prefs.getBoolean(PDec.SLEEPING, false));
        assertTrue(Prefs.getBoolean("LockChargerPref", false));
        assertTrue(Prefs.getBoolean("LockSimCardPref", false));
        // getNextStartedActivity takes the intent off the queue, so the check after the wake sees
        // the next started activity.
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

    /** The fake su first on the test JVM's PATH (pom.xml) records the commands it is handed here. */
    static final File SU_LOG = new File(System.getenv("FAKE_SU_LOG"));

    @Test
    public void aTvBoxStoreHoursSleepAndWakeSendCecAndTheTickedRebootRunsOnce() throws Exception {
        // The log file outlives runs, so it is deleted first; suLines treats a missing file as no
        // commands.
        SU_LOG.delete();
        Prefs.setPref(PDec.PM_TV_BOX, true);
        // The settings activity is built so the reboot checkbox can be ticked through its
        // preference.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference(PDec.REBOOT_STORE_HOURS)).setChecked(true);
        // START_REBOOT_EXECUTED is set beforehand, so the reboot count below shows how the sleep
        // and the two wakes treat it.
        Prefs.setPref(PDec.START_REBOOT_EXECUTED, true);

        HandleMessages.ExecuteMsg(HandleMessages.TAG_SLEEP_KEEP_SETTINGS_STORE_HOURS, null);
        // Waits for the sleep's CEC line before the wakes are sent.
        waitForSu("echo 0x40 0x36 > /sys/class/cec/cmd && sleep 1");
        HandleMessages.ExecuteMsg(HandleMessages.TAG_WAKE_UP_STORE_HOURS, null);
        // The wake is sent twice to show that the ticked reboot is not repeated.
        HandleMessages.ExecuteMsg(HandleMessages.TAG_WAKE_UP_STORE_HOURS, null);
        waitForSu("echo 0x40 0x04 > /sys/class/cec/cmd && sleep 1");

        assertEquals(1, Collections.frequency(suLines(), "reboot"));
    }

    static List<String> suLines() throws Exception {
        // A missing log yields an empty list, so polling before su first writes keeps waiting
        // instead of failing.
        return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath()) : Collections.emptyList();
    }

    static void waitForSu(String line) throws Exception {
        // Polls every 100 ms for up to ten seconds; the assert then fails if the line has still
        // not appeared.
        for (int i = 0; i < 100 && !suLines().contains(line); i++)
            Thread.sleep(100);
        assertTrue(suLines().contains(line));
    }
}
