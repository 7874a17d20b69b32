/*
 * Turns power connect and disconnect events into CHARGER_ALARM broadcasts that carry a
 * ChargerStateMessage extra. On disconnect it may also raise the charger alarm: it sets the
 * Alarming flags, broadcasts ChargerAlarm "Alarming" and opens AlarmActivity. Both broadcasts
 * share one action, so listeners tell them apart by extra.
 */
package application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.AlarmActivity;
import application.productmedev.MyApplication;

public class ChargerReceiver extends BroadcastReceiver {

    /**
     * Action shared by every broadcast this receiver sends.
     */
    public static final String CHARGER_ALARM = "CHARGER_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent sintent;
        String action = intent.getAction();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
            sintent = new Intent();
            sintent.setAction(CHARGER_ALARM);
            sintent.putExtra("ChargerStateMessage", "ChargerConnected");
            context.sendBroadcast(sintent);
        } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
            sintent = new Intent();
            sintent.setAction(CHARGER_ALARM);
            sintent.putExtra("ChargerStateMessage", "ChargerDisconnected");
            context.sendBroadcast(sintent);
            // Three gates before alarming: LockChargerPref in default shared preferences, no
            // MyApplication.mPlayer playing (a null player counts as idle), and PDec.LOGED_IN set
            // in Prefs.
            if (sp.getBoolean("LockChargerPref", false)) {
                if (MyApplication.mPlayer == null || (MyApplication.mPlayer != null && !MyApplication.mPlayer.isPlaying())) {
                    if (Prefs.getBoolean(PDec.LOGED_IN, false)) {
                        // Both flags are written before AlarmActivity starts, so the alarm screen
                        // can read them on launch.
                        Prefs.setPref("Alarming", true);
                        Prefs.setPref("ChargerAlarming", true);
                        sintent = new Intent();
                        sintent.setAction(CHARGER_ALARM);
                        sintent.putExtra("ChargerAlarm", "Alarming");
                        context.sendBroadcast(sintent);
                        Intent alarmIntent = new Intent(context, AlarmActivity.class);
                        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(alarmIntent);
                    }
                }
            }
        }
    }
}
