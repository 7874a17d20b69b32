/*
 * Turns the log object returned by LogsHelper into JSON on a background thread, then writes that
 * JSON to preferences under the PMLOG key on the UI thread.
 */
package application.servicehandlers;

import android.content.Context;
import android.os.AsyncTask;

import application.classlib.PmLog;
import application.helpers.LogsHelper;
import application.helpers.PDec;
import application.helpers.Prefs;

import com.google.gson.Gson;

public class AsyncLog extends AsyncTask<String, Integer, String> {
    Context context;

    public AsyncLog(Context context) {
        this.context = context;
    }


    @Override
    protected String doInBackground(String... args) {
        try {
            PmLog pmlog = LogsHelper.getInstance(context);
            return new Gson().toJson(pmlog);
        } catch (Exception e) {
            // On failure null is returned, and onPostExecute still stores that null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(final String json) {
        Prefs.setPref(PDec.PMLOG,json);
    }
}
