/*
 * Restarts ProductMeService when an alarm fires and the service is not found running.
 * isMyServiceRunning looks for the service's class among the running services and then confirms
 * that its process still exists under /proc.
 */
package application.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import application.services.ProductMeService;

import java.io.File;
import java.util.List;

public class AlarmReceiverPmService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isMyServiceRunning(context)) {

            // From API 26 background service starts are restricted, so startForegroundService is
            // used there.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getApplicationContext().startForegroundService(new Intent(
                        context.getApplicationContext(), ProductMeService.class));
            } else {
                context.getApplicationContext().startService(new Intent(
                        context.getApplicationContext(), ProductMeService.class));
            }
        }
    }

    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager
                .getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (int i = 0; i < services.size(); ++i) {
                if (ProductMeService.class.getName().equals(
                        services.get(i).service.getClassName())) {
                    // A pid of 0 means no process is attached, so the loop moves on. The first
                    // entry with a real pid decides the result.
                    if (services.get(i).pid != 0) {
                        return isMyServiceRunningDoubleCheck(services.get(i).pid);
                    }
                }
            }
        }
        return false;
    }

    public static boolean isMyServiceRunningDoubleCheck(int pid) {
        // A running pid has a directory such as /proc/1234, so its absence means the process has
        // died.
        File file = new File("/proc/" + pid);
        return file.exists();
    }
}
