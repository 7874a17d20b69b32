package application.helpers;

import android.content.Context;
import android.os.Build;

import application.classlib.CrashReport;
import application.classlib.DatabaseHandler;
import application.classlib.Device;
import application.classlib.PmUser;
import application.productmedev.MyApplication;
import application.receivers.AlarmManagerRestartAppReceiver;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's uncaught-exception handler: stores a crash report for the next interval data upload,
 * flags the crash for StartUpActivity's message on the next start, and restarts the app.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Kept for the whole process lifetime, since the handler is installed once and may run long
     * after construction.
     */
    private final Context context;

    public MyExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter stackTrace = new StringWriter();
        // printStackTrace writes the full trace, including "Caused by" sections, into the
        // StringWriter as text.
        ex.printStackTrace(new PrintWriter(stackTrace));
        // An uncaught exception always restarts the app; the report is saved before the restart is
        // scheduled.
        handleException(context, ex.getClass().getName(), stackTrace.toString(), true);
    }

    /**
     * Stores the report and sets the crash message flag; with restart, restarts the app.
     */
    public static void handleException(Context context, String crashName, String stackTrace, boolean restart) {
        saveCrashReport(context, crashName, stackTrace);
        // Set even when saving the report failed, because saveCrashReport swallows its own
        // exceptions.
        Prefs.setPref(PDec.EXCEPTION_MSG, true);
        if (restart) {
            AlarmManagerRestartAppReceiver.doWork(context);
        }
    }

    /**
     * Stores a report of an exception that was caught; the app goes on.
     */
    public static void logException(Exception ex, String crashName, Context context) {
        StringWriter stackTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace));
        saveCrashReport(context, crashName, stackTrace.toString());
    }

    private static void saveCrashReport(Context context, String crashName, String stackTrace) {
        // A failure while reporting must not stop the restart.
        try {
            CrashReport report = new CrashReport();
            PmUser user = MyApplication.getPmUser();
            // With no logged-in user the company, country and branch fields stay at their
            // defaults.
            if (user != null) {
                report.CompanyID = user._CompanyID;
                report.CompanyName = user._CompanyTitle;
                report.CountryID = user._CountryID;
                report.CountryName = user._CountryName;
                report.BranchID = user._BranchID;
                report.BranchName = user._BranchName;
            }
            Device device = MyApplication.getDevice();
            if (device != null) {
                report.DeviceID = device._ID;
                report.DeviceName = device._Name;
            }
            // getPackageInfo can throw a checked NameNotFoundException; any failure here leaves
            // the report unsaved.
            report.PmVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            report.PmVersionCode = PmHelper.GetAppVersionCode(context);
            report.AndroidVersion = Build.VERSION.RELEASE;
            report.Manufacturer = Build.MANUFACTURER;
            report.Model = Build.MODEL;
            report.Imei = PmHelper.getDeviceIdentifier(context);
            report.CrashName = crashName;
            report.StackTrace = stackTrace;
            // Same local-time base as the other stored rows, so the upload's cut-off applies to
            // crash reports too.
            report.Millis = PmHelper.GetTimeInMillisNow();
            DatabaseHandler.getInstance(context).addCrashReport(report);
        } catch (Exception e) {
            // Only printed; nothing else records a failed report.
            e.printStackTrace();
        }
    }
}
