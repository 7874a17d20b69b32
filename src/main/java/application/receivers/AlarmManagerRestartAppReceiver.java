/*
 * Restarts the app: it schedules StartUpActivity through AlarmManager 200 ms ahead, stops
 * ProductMeService, then ends the process. doWork is static, so other code can trigger the restart
 * without a broadcast.
 */
package application.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import application.productmedev.StartUpActivity;
import application.services.ProductMeService;

public class AlarmManagerRestartAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        doWork(context);
    }

    public static void doWork(Context context) {
        // A PendingIntent is needed because the alarm has to launch the activity after this
        // process is gone.
        PendingIntent pending = PendingIntent.getActivity(
                context, 123456, new Intent(context, StartUpActivity.class),
                Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Schedule the start-up activity shortly after this process exits
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 this variant fires even in Doze; from API 19 plain set() is inexact,
            // hence setExact; older versions keep set(), which was exact there.
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 200, pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 200, pending);
        } else {
            mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 200, pending);
        }

        context.stopService(new Intent(context, ProductMeService.class));
        // Exits the JVM immediately, so nothing after this call runs.
        Runtime.getRuntime().exit(0);
    }


}
