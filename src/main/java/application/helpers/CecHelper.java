/*
 * Talks to a display over HDMI-CEC by writing command strings to /sys/class/cec/cmd through a root
 * su shell and reading replies from the CEC register dump. getStatus sends GET_STATUS and waits
 * for the shell to finish. It then reads the last two lines of dump_reg and matches five reply
 * characters to a CecMonitorStatus code, retrying once on an unrecognized reply. Results are
 * appended to cecLogs.txt by logWriter. handlePowerStatus sends any command on an AsyncTask, and
 * checkReboot reboots the device when called in the first minutes after midnight.
 */
package application.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import application.productmedev.MyApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CecHelper {

    public static class CecCommand {
        static final String GET_STATUS = "0x40 0x8f";
        static final String POWER_ON = "0x40 0x04";
        static final String POWER_OFF = "0x40 0x36";
    }

    /**
     * Status codes handed to callers; UNKNOWN is returned whenever no reply could be read or
     * matched.
     */
    public static class CecMonitorStatus {
        static final int UNKNOWN = 0;
        static final int STATUS_ON = 3;
        static final int STATUS_STANDBY = 2;
        static final int STATUS_OFF = 1;
    }

    /**
     * Shared across calls: it is cleared before the one retry on an unrecognized reply and set
     * back to true when a reply is recognized or the retry is also unrecognized, so a call retries
     * at most once.
     */
    public static boolean retryOnUnknown = true;
    /** The register dump whose second-last line holds the reply. */
    static String DUMP_REG = "/sys/class/cec/dump_reg";
    public static int getStatus() {
        // exec runs no shell, so tail gets its arguments as a list and the first line it prints
        // (what "| head -1" kept) is taken below.
        String[] LINUX_GET_POWER_STATUS = {"tail", "-2", DUMP_REG};
        try {
            // runCecShellCommand blocks until its shell exits, and that includes a one-second
            // sleep, so dump_reg is read at least a second after the command is written.
            runCecShellCommand(CecCommand.GET_STATUS);
            Process proc = Runtime.getRuntime().exec(LINUX_GET_POWER_STATUS);
            InputStreamReader reader = new InputStreamReader(proc.getInputStream());
            BufferedReader in = new BufferedReader(reader);
            char[] buffer = new char[5000];
            StringBuilder output = new StringBuilder();
            int read;
            // Output is read to end-of-stream before waitFor, so the process cannot stall on a
            // full pipe.
            while ((read = in.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            in.close();
            if(proc != null){
                try {
                    Log.d("CEC wait for: ", String.valueOf(proc.waitFor()));
                    if(proc.exitValue() != 0){
                        int streamValue;
                        String errorOutput = "";
                        InputStream stream = proc.getErrorStream();
                        while ((streamValue = stream.read()) != -1)
                            errorOutput += ((char) streamValue);
                    }
                } catch (InterruptedException e) {
                    Log.d("Inter", e.getMessage());
                }
            }
            proc.destroyForcibly();
            // Empty output leaves an empty first line and skips the matching; a line shorter than
            // 51 characters throws in substring and ends in UNKNOWN through the catch.
            String dumpLine = output.toString().split("\n")[0];
            if(!dumpLine.equals("")) {
                // Characters 46 to 50 of the dump line are the five compared below.
                String commandStrShort = dumpLine.substring(46, 51);
                // The three recognized codes map to ON, OFF and STANDBY; the number logged before
                // each code is a branch label, not the status constant.
                if (commandStrShort.equals("90 00")) {
                    logWriter("0 (" + commandStrShort + ")",null);
                    retryOnUnknown = true;
                    return CecMonitorStatus.STATUS_ON;
                } else if (commandStrShort.equals("36 00")) {
                    logWriter("1 ("+commandStrShort+")",null);
                    retryOnUnknown = true;
                    return CecMonitorStatus.STATUS_OFF;
                } else if (commandStrShort.equals("90 01")) {
                    logWriter("2 ("+commandStrShort+")",null);
                    retryOnUnknown = true;
                    return CecMonitorStatus.STATUS_STANDBY;
                } else {
                    logWriter("3 ("+commandStrShort+")",null);
                    if(retryOnUnknown) {
                        retryOnUnknown = false;
                        return getStatus();
                    }
                    retryOnUnknown = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CecMonitorStatus.UNKNOWN;
    }

    public static void checkReboot() {
        String currentTime = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
        // Zero-padded HH:mm strings sort like times, so this matches 00:00, 00:01 and 00:02.
        if (currentTime.compareTo("00:00") >= 0 && currentTime.compareTo("00:02") <= 0) {
            logWriter("Rebooted!!",null);
            PmHelper.executeReboot();
        }
    }
    /**
     * Blocks the calling thread while a root shell sleeps for one second.
     */
    public static void executeSleep() {
        try {
            Process proc = Runtime.getRuntime().exec("su");//задержка на 1 с.
            DataOutputStream os = new DataOutputStream(proc.getOutputStream());
            os.writeBytes("sleep 1\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();

            if(proc != null){
                Log.d("CEC wait for: ", String.valueOf(proc.waitFor()));
                if(proc.exitValue() != 0){
                    int streamValue;
                    String errorOutput = "";
                    InputStream stream = proc.getErrorStream();
                    while ((streamValue = stream.read()) != -1)
                        errorOutput += ((char) streamValue);
                }
            }
            proc.destroyForcibly();
            os.close();
        }
        catch (Exception e) { }
    }
    /**
     * Appends one line per entry in the form message --- time, plus the exception class and stack
     * trace when e is given; write failures are ignored.
     */
    private static void logWriter(String log, Exception e) {
        try {
            String fullLog = log + " --- " + PmHelper.displayLong2Date(PmHelper.GetTimeInMillisNowLong());
            if (e != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String sStackTrace = sw.toString(); // stack trace as a string
                fullLog += " --- " + e.getClass().getName() + " --- " + sStackTrace;
            }
            String mDataUploadLogs = fullLog + "\n";
            FileOutputStream fos;
            fos = MyApplication.getAppCxt().openFileOutput("cecLogs.txt", Context.MODE_APPEND);
            fos.write(mDataUploadLogs.getBytes());
            fos.close();
        } catch (Exception er) {
        }
    }

    private static void runCecShellCommand(String s) {
           try {
               String Error = "";
               Process proc = Runtime.getRuntime().exec("su");
               DataOutputStream os = new DataOutputStream(proc.getOutputStream());
               // The echo and the one-second sleep run in the same root shell, and exit ends that
               // shell so waitFor can return.
               os.writeBytes("echo " + s + " > /sys/class/cec/cmd && sleep 1\n");
               os.flush();
               os.writeBytes("exit\n");
               os.flush();

               if (proc != null) {
                   Log.d("CEC wait for: ", String.valueOf(proc.waitFor()));
                   if (proc.exitValue() != 0) {
                       int streamValue;
                       InputStream stream = proc.getErrorStream();
                       while ((streamValue = stream.read()) != -1)
                           Error += ((char) streamValue);
                       Log.d("Error Command", Error);
                   }
               }
               proc.destroyForcibly();
           }
           catch (Exception e) { }
    }


    /**
     * Runs the blocking shell call on an AsyncTask so the caller's thread does not wait for it.
     */
    static void handlePowerStatus(String powerStatus) {
        AsyncTask<String, Integer, Boolean> mTaskWaitCecConfirmation = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected void onPostExecute(Boolean aBoolean) {
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    runCecShellCommand(strings[0]);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        };
        mTaskWaitCecConfirmation.execute(powerStatus);
    }
}
