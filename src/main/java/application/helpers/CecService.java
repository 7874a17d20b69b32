/*
 * Polls the display's CEC power status every five minutes and stores it in Prefs under
 * PDec.CEC_STATUS. getInstance lazily creates one shared instance whose Handlers bind to the
 * thread that first calls it. start removes any pending run and schedules the first poll one
 * second later. Each run reposts itself before starting an AsyncTask that calls
 * CecHelper.getStatus and saves only recognized statuses, so an UNKNOWN result keeps the last
 * stored value.
 */
package application.helpers;

import android.os.AsyncTask;
import android.os.Handler;

public class CecService {

    private static CecService mInstance;
    public static CecService getInstance() {
        if (mInstance == null) {
            mInstance = new CecService();
        }
        return mInstance;
    }

    private Handler workHandler = new Handler();
    private final Runnable doWorkRunnable = new Runnable() {
        public void run() {
            workHandler.postDelayed(this, 1000 * 60 * 5);
            AsyncTask<Void,Void,Boolean> mTaskWaitCec = new AsyncTask<Void,Void,Boolean>() {
                @Override
                protected void onPostExecute(Boolean result) { }
                @Override
                protected Boolean doInBackground(Void... voids) {
                    int status = CecHelper.getStatus();
                    if (status == CecHelper.CecMonitorStatus.STATUS_OFF || status == CecHelper.CecMonitorStatus.STATUS_STANDBY || status == CecHelper.CecMonitorStatus.STATUS_ON) {
                        Prefs.setPref(PDec.CEC_STATUS, status);
                    }
                    return true;
                }
            };
            mTaskWaitCec.execute();
        }
    };


    private Handler workHandlerCat = new Handler();
    private final Runnable doWorkRunnableCat = new Runnable() {
        public void run() {
            workHandlerCat.postDelayed(this, 1000 * 60 * 2);
            AsyncTask<Void,Void,Boolean> mTaskWaitCec = new AsyncTask<Void,Void,Boolean>() {
                @Override
                protected void onPostExecute(Boolean result) { }
                @Override
                protected Boolean doInBackground(Void... voids) {
                    return true;
                }
            };
            mTaskWaitCec.execute();
        }
    };

    public void start() {
        stop();
        workHandler.postDelayed(doWorkRunnable, 1000);
    }

    /**
     * Because each run reposts itself first, removing the pending callback ends the cycle; a poll
     * already running in its AsyncTask still completes.
     */
    public void stop() {
        if (workHandler != null) {
            workHandler.removeCallbacks(doWorkRunnable);
        }

    }
}
