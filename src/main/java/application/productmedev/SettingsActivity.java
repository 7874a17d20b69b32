/*
 * Shows the settings preference list full-screen, resized by PmHelper's strip window parameters
 * when those are given, and wires listeners onto its entries. A change to the restart switch or
 * the restart time reschedules one daily wake-up alarm that broadcasts to
 * AlarmManagerRestartAppReceiver. Each of those two listeners reads the other setting from Prefs,
 * because Android calls the listener before it stores the new value. The logo image returns to the
 * login or main screen, chosen by the "FROM" extra, or else closes this screen. Several stored
 * keys are hidden from the list, and an HDMI entry opens HdmiSettingsActivity.
 */
package application.productmedev;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import application.hdmi_in.HdmiSettingsActivity;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.receivers.AlarmManagerRestartAppReceiver;

import java.util.Calendar;

public class SettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this call comes
        // before the preferences and the layout are set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        String from = getIntent().getStringExtra("FROM");
        WindowManager.LayoutParams windowParams = PmHelper.getWindowSizeForStrip(this);
        if (windowParams != null){
            getWindow().setAttributes(windowParams);
        }

        // The findPreference lookups below need these keys to exist in R.xml.settings; a missing
        // key gives null, and setting a listener on it throws.
        addPreferencesFromResource(R.xml.settings);

        setContentView(R.layout.preferences_layout);

        // The listener runs before the switch's new value is saved, so the time comes from Prefs,
        // with "0:00" as the default if no time was ever saved.
        findPreference(PDec.ENABLE_RESTART_PM).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                handleRestart((Boolean) newValue, Prefs.getString(PDec.RESTART_APP_DAYTIME,"0:00"));
                return true;
            }
        });

        findPreference(PDec.RESTART_APP_DAYTIME).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The switch state is read from Prefs because only the time is changing here.
                handleRestart(Prefs.getBoolean(PDec.ENABLE_RESTART_PM, false), (String)newValue );
                return true;
            }
        });

        // Returning true accepts the new value without any other effect.
        findPreference(PDec.PM_TV_BOX).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });

        ImageView logoBack = (ImageView) findViewById(R.id.pm_logo_back);
        // "LOGIN" and "MAIN" start a new activity and leave this one open; any other non-null
        // value does nothing, and a missing extra closes this screen.
        logoBack.setOnClickListener(v -> {
            if (from != null) {
                if (from.equals("LOGIN")) {
                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(loginIntent);
                } else if (from.equals("MAIN")) {
                    Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainActivityIntent);
                }

            } else {
                finish();
            }
        });

        // These entries are only removed from the displayed list so the user cannot see or edit
        // them.
        PreferenceScreen prefScreen = getPreferenceScreen();
        prefScreen.removePreference((getPreferenceManager()).findPreference("ChargerAlarming"));
        prefScreen.removePreference((getPreferenceManager()).findPreference("HeadsetAlarming"));
        prefScreen.removePreference((getPreferenceManager()).findPreference("SimCardAlarming"));
        prefScreen.removePreference((getPreferenceManager()).findPreference("OldLockEarphonesPref"));
        prefScreen.removePreference((getPreferenceManager()).findPreference("OldLockChargerPref"));
        prefScreen.removePreference((getPreferenceManager()).findPreference("OldLockSimCardPref"));
        prefScreen.removePreference((getPreferenceManager()).findPreference("AppBooting"));
        prefScreen.removePreference((getPreferenceManager()).findPreference("CanAlarm"));
        prefScreen.removePreference((getPreferenceManager()).findPreference("UpdateAppStatusSent"));
        prefScreen.removePreference((getPreferenceManager()).findPreference("has2setupUpdateCount"));

        Preference button = getPreferenceManager().findPreference("hdmiSettings");
        // The null check lets a settings XML without an "hdmiSettings" entry still load.
        if (button != null) {
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent hdmiIntent = new Intent(getApplicationContext(), HdmiSettingsActivity.class);
                    hdmiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(hdmiIntent);
                    return true;
                }
            });
        }

    }

    /**
     * Cancels any earlier alarm, then schedules a new one if enable is true. The intent and
     * request code 0 are the same on every call, so the PendingIntent matches the one set last
     * time and cancel removes it. Turning the switch off therefore only cancels.
     */
    private void handleRestart(boolean enable, String value) {

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this.getApplicationContext(), AlarmManagerRestartAppReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);
        alarmManager.cancel(pendingIntent);
        if (enable){

            long daily = AlarmManager.INTERVAL_DAY;
            // value must have the form "H:M". Without a colon, index 1 throws, and a non-numeric
            // part makes parseInt throw.
            int hours = Integer.parseInt(value.split(":")[0]);
            int minutes = Integer.parseInt(value.split(":")[1]);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Example: with value "3:30" at 10:00, today's 3:30 is already past, so the first
            // alarm moves to tomorrow at 3:30 and then repeats every INTERVAL_DAY.
            long time = calendar.getTimeInMillis();
            if (System.currentTimeMillis() > time) {
                // The time has already passed today: start tomorrow.
                time = time + daily;
            }

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,time, daily, pendingIntent);
        }
    }
}
