/*
 * Checks whether a newer app version exists, downloads the APK when needed, and reports progress
 * to MainActivity when one is attached. doInBackground asks either the local best server or the
 * cloud SOAP service for update info. checkAndDownload then chooses the download source from
 * stored preferences and the server helper, and downloadFile writes the APK to the caller-given
 * path. Every step reduces to a status string ("failed", "noUpdate", "downloaded", "waitServer",
 * "noServer"), which onPostExecute maps to UI text and, when requested, an install.
 */
package application.servicehandlers;

import RalvoNor.CheckUpdatesRequest;
import RalvoNor.CheckUpdatesResponse;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import application.classlib.PmUser;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.helpers.SyncWithServerHelper.SyncNextAction;
import application.helpers.SyncWithServerHelper.SyncPolicy;
import application.helpers.UpdateFromServerHelper;
import application.productmedev.MainActivity;
import application.productmedev.MyApplication;
import application.productmedev.R;
import application.services.ProductMeService;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import networking.ServerLib;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Check4Update extends AsyncTask<String, Integer, String> {

    /**
     * When null, no UI is touched, and the task runs silently apart from the optional install.
     */
    MainActivity ma = null;
    /**
     * This starts as "failed" and is returned unchanged if doInBackground exits early or throws.
     */
    String result = "failed";
    int version = 0;
    String Url;
    String path;
    int downloadedVersionCode = 0;
    /**
     * If true, a "downloaded" outcome triggers PmHelper.install automatically; fromButler is
     * forwarded to that call.
     */
    boolean install = false;
    boolean fromButler = false;
    Context context;

    /**
     * The activity argument is cast to MainActivity, so any other non-null Activity throws
     * ClassCastException. location becomes the APK output path used by every download.
     */
    public Check4Update(Activity ac, Context context, boolean install, String location, boolean fromButler) {
        if (ac != null) {
            ma = (MainActivity) ac;
        }
        this.context = context;
        this.install = install;
        this.fromButler = fromButler;
        path = location;

    }

    @Override
    protected String doInBackground(String... params) {
        try {
            PmUser user = MyApplication.getPmUser();
            // Without a logged-in user there is no branch or company ID to send, so the task ends
            // with "failed".
            if (user == null)
                return result;
            if (ma != null)
                ma.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.setText(ma.resultTxt, "Checking for a new version....");
                    }
                });
            CheckUpdatesResponse resp = null;
            // The same request goes to the local best server when one is reachable, otherwise to
            // the cloud. Both return null on any failure.
            if (ServerLib.checkBestServer()) {
                //server is running
                resp = callLocal(user, params);
            } else {
                //server is NOT running
                resp = callCloud(user, params);
            }
            if (resp == null) {
                result = "failed";
            } else if (resp._HasUpdates) {
                // The version code saved by the last successful download is compared with the
                // server's. For example, stored 0 and _AppCode 42 means a download starts. After
                // it succeeds 42 is stored, so the next check with 42 skips to the file test
                // below.
                int downloadedVCode = Prefs.getInt(PDec.DOWNLOADED_V_CODE, 0);
                if (downloadedVCode < resp._AppCode)
                    result = checkAndDownload(resp);
                else {
                    // Even when the version was already downloaded, it is fetched again if the APK
                    // is missing from the fixed Apk folder in external storage.
                    if (!new File(Environment.getExternalStorageDirectory() + "/Apk/productme.apk").exists())
                        result = checkAndDownload(resp);
                    else
                        result = "downloaded";
                }
            } else {
                result = "noUpdate";
            }

        } catch (Exception e) {
        }
        return result;
    }

    private CheckUpdatesResponse callCloud(PmUser user, String... params) {
        try {
            Resources res = context.getResources();
            String serverUrl = String.format(res.getString(R.string.ServerUrlShared));
            String environment = String.format(res.getString(R.string.Environment));
            String serviceUrl = serverUrl + "ClientService.asmx";
            SoapObject soapObject = new SoapObject("http://soapservice.example/", "CheckAppUpdates");
            // The request carries the constant "0", the installed app's version code, and the
            // user's branch ID, company ID and environment. callLocal sends the same request.
            CheckUpdatesRequest req = new CheckUpdatesRequest(String.valueOf(0), String.valueOf(PmHelper.GetAppVersionCode(context)), user._BranchID, user._CompanyID, environment);
            soapObject.addProperty("data", req.getJson());
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE transportSE = new HttpTransportSE(serviceUrl);
            transportSE.call("http://soapservice.example/CheckAppUpdates", envelope);
            SoapObject resSoap = (SoapObject) envelope.bodyIn;
            // The first property of the response body holds the JSON text, which Gson maps onto
            // CheckUpdatesResponse.
            if (resSoap != null) {
                String json = resSoap.getProperty(0).toString();
                return new Gson().fromJson(json, CheckUpdatesResponse.class);
            }
        } catch (Exception e) {
        }
        return null;
    }

    private CheckUpdatesResponse callLocal(PmUser user, String... params) {
        try {
            String environment = String.format(context.getResources().getString(R.string.Environment));
            HashMap parameters = new HashMap<>();
            CheckUpdatesRequest req = new CheckUpdatesRequest(String.valueOf(0), String.valueOf(PmHelper.GetAppVersionCode(context)), user._BranchID, user._CompanyID, environment);
            parameters.put("data", req.getJson());
            String resultJson = ServerLib.callWebService(ProductMeService.bestServerAddress.ip + "/checkUpdates", parameters, true);
            // An empty or null reply from the local server is treated like a failure and yields
            // null.
            if (resultJson != null && !resultJson.equals("")) {
                return new Gson().fromJson(resultJson, CheckUpdatesResponse.class);
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("finishUpdate", "finishUpdate");
        if (ma != null)
            ma.progressbar.setVisibility(View.GONE);
        // Only the five known status strings are handled; any other value changes nothing beyond
        // hiding the progress bar.
        if (result.equals("failed")) {
            if (ma != null) {
                MainActivity.setText(ma.resultTxt, "Something went wrong.Please try again.");
                ma.check.setVisibility(View.VISIBLE);
            }
        } else if (result.equals("noUpdate")) {
            if (ma != null) {
                MainActivity.setText(ma.resultTxt, "You are updated!");
                ma.buttonsLinear.setWeightSum(1);
            }
        } else if (result.equals("downloaded")) {
            if (ma != null) {
                MainActivity.setText(ma.resultTxt, "There is a new version downloaded.Please press install to update.");
                ma.install.setVisibility(View.VISIBLE);
            }
            // Auto-install runs even without an attached activity, but only for the "downloaded"
            // outcome.
            if (install) {
                PmHelper.install(context, false, fromButler);
            }
        } else if (result.equals("waitServer")) {
            if (ma != null)
                MainActivity.setText(ma.resultTxt, "Server is downloading update. Try again later.");
        } else if (result.equals("noServer")) {
            if (ma != null)
                MainActivity.setText(ma.resultTxt, "Update policy is 'Only Local' and server is not running. Please try again later.");
        }
    }

    /**
     * Picks the APK source and returns a status string. An "only cloud" policy always downloads
     * from the response's cloud path. Otherwise UpdateFromServerHelper's next action decides:
     * continue locally, continue in the cloud, or wait. The IGNORE_LOCAL_SERVER preference forces
     * the cloud path in both branches. Every successful download records the new version code.
     */
    public String checkAndDownload(final CheckUpdatesResponse resp) {
        if (ma != null)
            ma.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.setText(ma.resultTxt, "Downloading new version....Please wait and then you must press install.");
                }
            });
        // The Apk folder is created if missing, using mkdir, which makes only that last folder
        // level.
        String apkDir = Environment.getExternalStorageDirectory() + "/Apk/";
        File f = new File(apkDir);
        if (!f.exists() || !f.isDirectory()) {
            f.mkdir();
        }
        // The default "0" is used when no policy was ever stored, and it is compared against the
        // SyncPolicy values.
        String updatePolicy = Prefs.getString(PDec.UPDATE_POLICY, "0");
        if (updatePolicy.equals(SyncPolicy.ONLY_CLOUD.value)) {
            if (downloadFile(resp._UpdatePath, path)) {
                Prefs.setPref(PDec.DOWNLOADED_V_CODE, resp._AppCode);
                return "downloaded";
            } else
                return "failed";
        } else {
            String cloudUrl = resp._UpdatePath;
            // A null result means the helper chose no local-server action, so the decision falls
            // back to the policy branch below.
            SyncNextAction nextActionFromServer = UpdateFromServerHelper.canDownloadApkFromServer(resp, context);
            boolean ignoreLocalServer = Prefs.getBoolean(PDec.IGNORE_LOCAL_SERVER, false);
            if (nextActionFromServer != null) {
                //action about local server should be performed
                if (ignoreLocalServer) {
                    //downloading update from cloud without checking local server
                    if (downloadFile(cloudUrl, path)) {
                        Prefs.setPref(PDec.DOWNLOADED_V_CODE, resp._AppCode);
                        return "downloaded";
                    } else
                        return "failed";
                }
                if (nextActionFromServer.equals(SyncNextAction.CONTINUE_LOCALLY)) {
                    //check local server for update
                    String localApkUrl = ProductMeService.bestServerAddress.ip + "/Versions/Android/" + resp._LibraryPath;
                    if (downloadFile(localApkUrl, path)) {
                        Prefs.setPref(PDec.DOWNLOADED_V_CODE, resp._AppCode);
                        return "downloaded";
                    } else
                        return "failed";
                } else if (nextActionFromServer.equals(SyncNextAction.CONTINUE_CLOUD)) {
                    //check cloud for update
                    if (downloadFile(cloudUrl, path)) {
                        Prefs.setPref(PDec.DOWNLOADED_V_CODE, resp._AppCode);
                        return "downloaded";
                    } else
                        return "failed";
                } else if (nextActionFromServer.equals(SyncNextAction.WAIT_UNTIL_NEXT_INTERVAL))
                    return "waitServer";
            } else {
                //action is about SyncPolicy
                if (ignoreLocalServer) {
                    //downloading update from cloud without checking local server
                    if (downloadFile(cloudUrl, path)) {
                        Prefs.setPref(PDec.DOWNLOADED_V_CODE, resp._AppCode);
                        return "downloaded";
                    } else return "failed";
                }
                // With "local and cloud", the cloud is used here because the helper returned no
                // local action.
                if (updatePolicy.equals(SyncPolicy.ONLY_CLOUD.value) || updatePolicy.equals(SyncPolicy.LOCAL_AND_CLOUD.value)) {
                    if (downloadFile(cloudUrl, path)) {
                        Prefs.setPref(PDec.DOWNLOADED_V_CODE, resp._AppCode);
                        return "downloaded";
                    } else return "failed";
                } else if (updatePolicy.equals(SyncPolicy.ONLY_LOCAL.value)) {
                    // An "only local" policy with no local action available cannot download
                    // anything.
                    return "noServer";
                }
            }
        }
        // Reached when the next action matches none of the known values, or when the policy value
        // is unrecognised.
        return "failed";
    }

    /**
     * Copies the URL's content into the file at path and returns true once the stream ends. The
     * output file is opened before connecting, so a failed connection can leave an empty or
     * partial file. An IOException is logged and returns false; the finally block closes both
     * streams on every path.
     */
    public boolean downloadFile(String urlstr, String path) {
        FileOutputStream fos = null;
        InputStream input = null;
        try {
            // This replaces the calling thread's StrictMode policy with one that permits
            // everything, so network and disk I/O on this thread raise no StrictMode penalty.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL u = new URL(urlstr);
            fos = new FileOutputStream(path);
            URLConnection connection = u.openConnection();
            input = connection.getInputStream();
            // Data is read in 23 KiB chunks.
            BufferedInputStream in = new BufferedInputStream(input, 23 * 1024);
            byte[] data = new byte[23 * 1024];
            int count = 0;
            // The loop writes before it reads, so the first pass writes 0 bytes. Each later pass
            // writes the chunk just read, until read returns -1 at end of stream.
            while (count != -1) {
                fos.write(data, 0, count);
                count = in.read(data, 0, data.length);
            }
            fos.close();
            return true;
        } catch (IOException e) {
            Log.e("download", String.valueOf(e.getMessage()));
        } finally {
            try {
                if (fos != null) fos.close();
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }


}
