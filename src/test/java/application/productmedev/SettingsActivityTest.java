/*
 * A Robolectric test opens the settings screen from the main menu with app restarts enabled. It
 * sends a new restart time to the time preference's change listener and checks the wake-up alarm
 * that gets scheduled. It then checks that the logo's back button opens MainActivity.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import application.helpers.PDec;
import application.helpers.Prefs;
import application.receivers.AlarmManagerRestartAppReceiver;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theRestartTimeSchedulesTheDailyRestartAndBackReturnsToTheMenu() {
        Context context = RuntimeEnvironment.getApplication();
        // The restart preference is turned on before the settings screen is built.
        Prefs.setPref(PDec.ENABLE_RESTART_PM, true);
        Intent intent = new Intent(context, SettingsActivity.class).putExtra("FROM", "MAIN");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        Preference time = settings.findPreference(PDec.RESTART_APP_DAYTIME);
        // The listener is called directly with the time as "H:MM" text, and it must return true to
        // accept the value.
        assertTrue(time.getOnPreferenceChangeListener().onPreferenceChange(time, "3:30"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm repeats once a day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger falls at 3:30 local time and in the future, so when 3:30 has already passed
        // today it must be tomorrow's 3:30.
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The alarm's pending intent must target the receiver that restarts the app.
        assertEquals(AlarmManagerRestartAppReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The back button returns to the screen named by the "FROM" extra, here the main menu.
        settings.findViewById(R.id.pm_logo_back).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
