/*
 * Schedules AlarmReceiverAirplaneMode to be broadcast every half hour through AlarmManager.
 * setAlarm first calls cancelAlarm, then registers a repeating RTC_WAKEUP alarm whose first
 * trigger is the current time, so it fires right away and wakes the device on each repeat.
 */
package application.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import application.receivers.AlarmReceiverAirplaneMode;

import java.util.Calendar;

public class AirplaneModeHelper {

    private static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiverAirplaneMode.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

        // Any exception from cancelling is ignored, so setAlarm always goes on to schedule.
        try {
            alarmManager.cancel(pendingIntent);
        }
        catch (Exception e) {
        }
    }

    public static void setAlarm(Context cxt) {

        cancelAlarm(cxt);
        Intent intent = new Intent(cxt, AlarmReceiverAirplaneMode.class);
        PendingIntent pintent = PendingIntent.getBroadcast(cxt, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) cxt.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();

        long alarmTime = cal.getTimeInMillis();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_HALF_HOUR, pintent);
    }

}
