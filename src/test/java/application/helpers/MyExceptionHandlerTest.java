/*
 * Checks the default uncaught exception handler. Given an exception, it stores a crash report,
 * sets EXCEPTION_MSG, schedules an alarm and then tries to end the process. A SecurityManager that
 * refuses exit turns that ending into a SecurityException, so the test thread lives on to inspect
 * what was stored.
 */
package application.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.ArrayList;

import application.classlib.CrashReport;
import application.classlib.DatabaseHandler;

/**
 * SecurityManager and System.setSecurityManager are deprecated for removal, and the annotation
 * silences those warnings.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("removal")
public class MyExceptionHandlerTest {

    /** The restart ends the process; here it ends the call instead. */
    private static class ExitTrap extends SecurityManager {
        /**
         * Allows every other permission check, so only exit is blocked and restoring the previous
         * manager still succeeds.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void aCrashIsStoredAndFlaggedForTheNextStart() {
        Context context = RuntimeEnvironment.getApplication();
        // installed by MyApplication.onCreate
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof MyExceptionHandler);

        SecurityManager before = System.getSecurityManager();
        // Installed only around the call and restored in finally, so the runner can exit normally
        // afterwards.
        System.setSecurityManager(new ExitTrap());
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // Reaching this line means the handler returned without trying to exit.
            fail("the app is not restarted");
        } catch (SecurityException exit) {
        } finally {
            System.setSecurityManager(before);
        }

        // Exactly one report must be stored, naming the exception's class and holding its message
        // in the stack trace.
        ArrayList<CrashReport> reports = DatabaseHandler.getInstance(context).getOlderCrashReports(20);
        assertEquals(1, reports.size());
        assertEquals("java.lang.IllegalStateException", reports.get(0).CrashName);
        assertTrue(reports.get(0).StackTrace.contains("boom"));
        assertTrue(Prefs.getBoolean(PDec.EXCEPTION_MSG, false));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The handler must have left an alarm pending before it tried to exit.
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }
}
