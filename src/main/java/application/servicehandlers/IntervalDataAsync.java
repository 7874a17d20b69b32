/*
 * Uploads the data the device has collected since the last interval and then removes from the
 * local database what the server confirms it received. createRequest gathers the user and device
 * identity plus JSON exports of state logs, crash reports, counts, proof of play, try-me sessions
 * and quest results. doInBackground re-parses those same JSON strings into the list fields, so
 * jobCompleted deletes exactly the rows that were sent, not rows added in the meantime.
 * TimeInMillis is captured once per run and shared between export and deletion. onPostExecute
 * always notifies ProductMeService, whatever the result.
 */
package application.servicehandlers;

import RalvoNor.IntervalDataRequest;
import RalvoNor.IntervalDataResponse;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import application.classlib.Apps.DbCountExtDev;
import application.classlib.Apps.DbCountExtDevJson;
import application.classlib.CrashReport;
import application.classlib.CrashReportJson;
import application.classlib.DatabaseHandler;
import application.classlib.DbCount;
import application.classlib.DbCountJson;
import application.classlib.DbProofOfPlayJson;
import application.classlib.Device;
import application.classlib.DeviceStateLog;
import application.classlib.DeviceStateLogJson;
import application.classlib.IntervalDataPrefs;
import application.classlib.PmUser;
import application.classlib.ProofOfPlay;
import application.classlib.QuestResult;
import application.classlib.QuestResultJson;
import application.classlib.TryMeSession;
import application.classlib.TryMeSessionJson;
import application.helpers.DeviceStateLogHelper;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.productmedev.MyApplication;
import application.productmedev.R;
import application.services.ProductMeService;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import networking.ServerLib;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class IntervalDataAsync extends AsyncTask<String, Integer, IntervalDataResponse>
{

    Context context;

    /**
     * The seven lists are snapshots decoded from the request JSON. They are filled in
     * doInBackground and read only by jobCompleted.
     */
    ArrayList<DeviceStateLog> deviceStateLogs;
    ArrayList<DbCount> allCounts;
    ArrayList<DbCountExtDev> allCountsExtDev;
    ArrayList<ProofOfPlay> allProofOfPlays;
    ArrayList<CrashReport> crashReports;
    ArrayList<TryMeSession> tryMeSessions;
    ArrayList<QuestResult> questResults;
    /**
     * Captured at the start of doInBackground and passed both to the time-based exports and to the
     * matching deletions, so both use the same cutoff instant.
     */
    long TimeInMillis;
    /**
     * The count argument given to PmHelper.GetCrashReportsInJson in createRequest.
     */
    private final static int CRASH_REPORTS_NUMBER = 20;

    public IntervalDataAsync(Context ctx)
    {
        context = ctx;
    }

    protected IntervalDataResponse doInBackground(String... data)
    {
        IntervalDataResponse res = null;
        try
        {
            // This must be set before createRequest, because the count, external-device count and
            // proof-of-play exports read it.
            TimeInMillis = PmHelper.GetTimeInMillis();

            IntervalDataRequest request = createRequest();
            // A null request, when there is no user or device, skips the upload. res stays null
            // and the service is still notified.
            if(request!=null)
            {
                // If the JSON string is null or empty, Gson returns null and the list falls back
                // to empty. A category disabled in IntervalDataPrefs therefore deletes nothing.
                DeviceStateLogJson deviceStateLogJson = new Gson().fromJson(request.DeviceStateLogsJson, DeviceStateLogJson.class);
                if(deviceStateLogJson!=null) deviceStateLogs = deviceStateLogJson._DeviceStateLogs;
                else deviceStateLogs = new ArrayList<>();

                CrashReportJson crashReportJson = new Gson().fromJson(request.CrashReportJson, CrashReportJson.class);
                if(crashReportJson!=null) crashReports = crashReportJson._CrashReports;
                else crashReports = new ArrayList<>();

                DbCountJson dbCountJson = new Gson().fromJson(request.CountMeJson, DbCountJson.class);
                if(dbCountJson!=null) allCounts = dbCountJson._DbCountList;
                else allCounts = new ArrayList<>();

                DbCountExtDevJson dbCountExtDevJson = new Gson().fromJson(request.CountMeExtDevJson, DbCountExtDevJson.class);
                if(dbCountExtDevJson!=null) allCountsExtDev = dbCountExtDevJson._DbCountExtDevList;
                else allCountsExtDev = new ArrayList<>();

                DbProofOfPlayJson dbProofOfPlayJson = new Gson().fromJson(request.ProofOfPlayJson, DbProofOfPlayJson.class);
                if(dbProofOfPlayJson!=null) allProofOfPlays = dbProofOfPlayJson._ProofOfPlays;
                else allProofOfPlays = new ArrayList<>();

                TryMeSessionJson tryMeSessionJson = new Gson().fromJson(request.TryMeSessionsJson, TryMeSessionJson.class);
                if(tryMeSessionJson!=null) tryMeSessions = tryMeSessionJson._TryMeSessions;
                else tryMeSessions = new ArrayList<>();

                QuestResultJson questResultJson = new Gson().fromJson(request.QuestResultsJson, QuestResultJson.class);
                if(questResultJson!=null) questResults = questResultJson._QuestResults;
                else questResults = new ArrayList<>();
                // A null response is still passed to jobCompleted. Reading its flags throws inside
                // that method's try, so nothing is deleted and null comes back.
                res = jobCompleted((ServerLib.checkBestServer())? callLocal(request): callCloud(request));
            }
        }
        catch (Exception ex)
        {
            res = null;
        }
        return res;

    }

    /**
     * The whole request object is serialized with Gson here, rather than through a getJson()
     * method as in the other handlers.
     */
    private IntervalDataResponse callLocal(IntervalDataRequest intervalDataRequest)
    {
        try {
            HashMap parameters = new HashMap<>();
            parameters.put("data", new Gson().toJson(intervalDataRequest));

            String address = ProductMeService.bestServerAddress.ip + "/intervalData";

            String result = ServerLib.callWebService(address, parameters, true);

            if (result != null && !result.equals(""))
                return new Gson().fromJson(result, IntervalDataResponse.class);

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Mirrors callLocal over SOAP. The entire body is inside the try, so any failure, including a
     * missing resource or a failed cast, returns null.
     */
    private IntervalDataResponse callCloud(IntervalDataRequest request)
    {
        try
        {
            String serverurl = String.format(context.getResources().getString(R.string.ServerUrlShared));

            String serverUrl = serverurl + "ClientService.asmx";
            String serviceNameSpace = "http://service.example/";
            String serviceName = "IntervalData";
            String serviceAction = "http://service.example/IntervalData";

            SoapObject rpc = new SoapObject(serviceNameSpace, serviceName);

            rpc.addProperty("data", new Gson().toJson(request));

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(rpc);

            HttpTransportSE ht = new HttpTransportSE(serverUrl);

            ht.call(serviceAction, soapEnvelope);
            SoapObject sodata = (SoapObject) soapEnvelope.bodyIn;
            String result = sodata.getProperty(0).toString();

            return new Gson().fromJson(result, IntervalDataResponse.class);

        }
        catch (Exception e)
        {
            return null;
        }
    }
    /**
     * Runs on every outcome, including null, so the service's interval handling continues even
     * after a failed upload.
     */
    @Override
    protected void onPostExecute(IntervalDataResponse result)
    {
        ProductMeService.pmservice.onIntervalDataCompleted();
    }

    /**
     * Has a side effect: it advances the log counter stored in preferences on every call.
     */
    private IntervalDataRequest createRequest()
    {

        IntervalDataRequest request = null;
        try
        {
            request = new IntervalDataRequest();
            PmUser pmUser = MyApplication.getPmUser();
            Device device = MyApplication.getDevice();
            if (pmUser == null || device == null) return null;

            // The counter cycles through six calls. Values 0 to 3 are incremented; at 4 AsyncLog
            // is started and the counter set to 5; at 5 it is reset to 0 and the stored PMLOG text
            // is attached. Any other value, negative or above 5, is reset to 0 with no log.
            // Example: stored 3 becomes 4 with an empty Log; stored 5 becomes 0 with Log set to
            // PMLOG.
            int counter = Prefs.getInt(PDec.PMLOG_COUNTER, 0);// Get number of intervals
            String Log = "";
            if (counter >= 0 && counter < 4)
            {
                counter++;
                Prefs.setPref(PDec.PMLOG_COUNTER, counter);
            }
            else if (counter == 4)
            {
                // AsyncLog starts one interval before the stored log is read, at counter 5.
                AsyncLog encryptLog = new AsyncLog(context);
                encryptLog.execute();

                counter++;
                Prefs.setPref(PDec.PMLOG_COUNTER, counter);
            }
            else if (counter == 5)
            {
                Prefs.setPref(PDec.PMLOG_COUNTER, 0);
                Log = Prefs.getString(PDec.PMLOG, "");
            }
            else
            {
                Prefs.setPref(PDec.PMLOG_COUNTER, 0);
            }


            request.ApplicationCode = String.valueOf(0);
            request.CompanyID = pmUser._CompanyID;
            request.CompanyTitle = pmUser._CompanyTitle;
            request.CountryID = pmUser._CountryID;
            request.CountryName = pmUser._CountryName;
            request.DeviceID = device._ID;
            request.DeviceName = device._Name;
            request.BranchID = pmUser._BranchID;
            request.BranchName = pmUser._BranchName;
            request.SimSerial = PmHelper.getSimSerial(context);
            request.DeviceStateLogsJson = DeviceStateLogHelper.GetDeviceStateLogsInJson(context);

            // When a disable flag is set, the field is left unassigned, and the matching snapshot
            // list in doInBackground becomes empty.
            IntervalDataPrefs prefs = IntervalDataPrefs.getPrefs();
            if (!prefs.disableCrash) request.CrashReportJson = PmHelper.GetCrashReportsInJson(context, CRASH_REPORTS_NUMBER);
            if (!prefs.disableLogs) request.Log = Log;
            if (!prefs.disableCount) request.CountMeJson = PmHelper.GetCountMeDataInJson(context, TimeInMillis);
            request.TryMeSessionsJson = PmHelper.GetTryMeSessionsInJson(context);
            request.CountMeExtDevJson = PmHelper.GetCountMeExtDevDataInJson(context, TimeInMillis);
            request.ProofOfPlayJson = PmHelper.GetProofOfPlayDataInJson(context, TimeInMillis);
            request.QuestResultsJson = PmHelper.GetQuestResultsInJson(context);

            Resources res = context.getResources();
            request.Environment = String.format(res.getString(R.string.Environment));
            return request;

        }
        catch (Exception ex)
        {
            // An exception after the constructor returns the partly filled request. Because it is
            // non-null, doInBackground still parses it and sends it.
            return request;
        }
    }
    /**
     * Deletion happens only while the LOGED_IN preference is true, and each category is removed
     * only when the response sets its Updated flag.
     */
    private IntervalDataResponse jobCompleted(IntervalDataResponse res)
    {
        try
        {
            if (Prefs.getBoolean(PDec.LOGED_IN, false))
            {
                // ****delete sent items****
                if (res._DeviceStateLogUpdated)
                    DatabaseHandler.getInstance(context).deleteDeviceStateLogList(deviceStateLogs);

                if (res._TryMeSessionsUpdated)
                    DatabaseHandler.getInstance(context).deleteTryMeSessions(tryMeSessions);

                // The external-device count, proof-of-play and count deletions also receive
                // TimeInMillis, the instant used when those rows were exported.
                if (res._CountMeExtDevUpdated)
                    DatabaseHandler.getInstance(context).deleteOrUpdateSelectedUserCountsExtDev(TimeInMillis, allCountsExtDev);

                if (res._ProofOfPlaysUpdated)
                    DatabaseHandler.getInstance(context).deleteOrUpdateSelectedProofOfPlays(TimeInMillis, allProofOfPlays);

                if (res._CountMeUpdated)
                    DatabaseHandler.getInstance(context).deleteOrUpdateSelectedUserCounts(TimeInMillis, allCounts);

                if (res._QuestResultsUpdated)
                    DatabaseHandler.getInstance(context).deleteQuestResultsList(questResults);

                // Crash reports come last. An exception in any earlier deletion skips every
                // deletion after it, and the response is still returned.
                if (res._CrashReportsUpdated)
                    DatabaseHandler.getInstance(context).deleteCrashReportsList(crashReports);
            }
        }
        catch (Exception ignore)
        {
        }

        return res;
    }
}
