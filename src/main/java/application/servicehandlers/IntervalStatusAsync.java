/*
 * Builds a status report for the device, sends it to a server in the background and applies the
 * server's reply to preferences, session data and service actions. doInBackground calls
 * createRequest. It then uses the local server through callLocal when ServerLib.checkBestServer()
 * is true, and the SOAP cloud endpoint through callCloud otherwise. It passes the parsed reply, or
 * null, to jobCompleted, still on the worker thread. Both transports send the request serialized
 * to JSON in a field named data and expect JSON of IntervalStatusResponse back. onPostExecute then
 * runs on the main thread and only forwards the next reporting interval to the running service.
 */
package application.servicehandlers;

import RalvoNor.IntervalStatusRequest;
import RalvoNor.IntervalStatusResponse;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import application.classlib.DatabaseHandler;
import application.classlib.Device;
import application.classlib.PairedDevice;
import application.classlib.PmUser;
import application.classlib.StoreHoursJsonDb;
import application.helpers.DeviceStateLogHelper;
import application.helpers.GPSTracker;
import application.helpers.GcmHelper;
import application.helpers.HandleMessages;
import application.helpers.LogsHelper;
import application.helpers.OperationsComparator;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.helpers.Session;
import application.helpers.StoreHoursHelper;
import application.helpers.SyncWithServerHelper;
import application.productmedev.MyApplication;
import application.productmedev.R;
import application.services.ProductMeService;
import application.tvadvisor.TvAdvisorHelper;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;

import networking.ServerLib;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class IntervalStatusAsync extends AsyncTask<String, Integer, IntervalStatusResponse> {

    /**
     * Supplies resources for createRequest and callCloud, and the context that the helper, session
     * and database calls in jobCompleted need.
     */
    Context context;

    public IntervalStatusAsync(Context context) {
        this.context = context;
    }

    /**
     * Task parameters are ignored; everything the request needs is read from the application,
     * preferences and device helpers.
     */
    @Override
    protected IntervalStatusResponse doInBackground(String... params) {
        IntervalStatusResponse resp = null;
        try {

            // A null request, meaning no user or no device yet, skips both the network call and
            // jobCompleted, so the task returns null.
            IntervalStatusRequest request = createRequest();
            if (request != null) {
                // True sends the report to the address held in ProductMeService.bestServerAddress;
                // false uses the SOAP endpoint built from the shared server URL resource.
                if (ServerLib.checkBestServer()) {
                    resp = callLocal(request);
                } else {
                    resp = callCloud(request);
                }

                // Runs even when the call gave null, so a missed reply still lets jobCompleted
                // re-check store hours from the cached schedule; it returns the same object it was
                // given.
                resp = jobCompleted(resp);
            }
        } catch (Exception ex) {
            // Any exception that escapes the helpers' own catches ends the task with no result, so
            // onPostExecute skips the interval update.
            resp = null;
        }
        return resp;
    }

    /**
     * Posts the request JSON as form field data to the intervalStatus path on the chosen local
     * server and parses the body; a null or empty body, or any exception, gives null.
     */
    private IntervalStatusResponse callLocal(IntervalStatusRequest request) {
        try {

            HashMap<String, String> postDataParams = new HashMap<String, String>();
            Gson gson = new Gson();
            String data = gson.toJson(request);
            postDataParams.put("data", data);

            String url = ProductMeService.bestServerAddress.ip + "/" + "intervalStatus";
            String jsonResp = ServerLib.callWebService(url, postDataParams, true);

            if (jsonResp != null && !jsonResp.equals("")) {
                return new Gson().fromJson(jsonResp, IntervalStatusResponse.class);
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Sends the same JSON as the data property of a SOAP 1.1 IntervalStatus call to
     * ClientService.asmx; any transport, cast or parse failure returns null.
     */
    private IntervalStatusResponse callCloud(IntervalStatusRequest request) {
        try {

            Resources res = context.getResources();
            String ServerUrl = String.format(res.getString(R.string.ServerUrlShared));
            String asmxPath = "ClientService.asmx";
            String URL = ServerUrl + asmxPath;

            String soapaction = "http://webservice.example/IntervalStatus";
            SoapObject collector = new SoapObject("http://webservice.example/", "IntervalStatus");
            Gson gson = new Gson();
            collector.addProperty("data", gson.toJson(request));
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Switches ksoap2 to the encoding an ASP.NET asmx service expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(collector);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(soapaction, envelope);
            // The reply body is read as a SoapObject whose first property carries the response
            // JSON as text.
            SoapObject response = (SoapObject) envelope.bodyIn;
            String jsonResp = response.getProperty(0).toString();
            return gson.fromJson(jsonResp, IntervalStatusResponse.class);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(IntervalStatusResponse result) {
        if (result != null) {
            // new value send next interval
            if (result._dInterval != null && !result._dInterval.equals("")) {
                // _dInterval is text here; a non-empty value is parsed as a long and handed to the
                // service's onIntervalStatusCompleted as the next interval.
                ProductMeService.pmservice.onIntervalStatusCompleted(Long.valueOf(result._dInterval));
            }
        }
    }

    /**
     * Fills the request from the logged-in user, the current device, preferences and device
     * helpers. It returns null when either the user or the device is missing. If a helper throws
     * partway, the empty catch keeps the fields set so far and that partly filled request is still
     * returned.
     */
    private IntervalStatusRequest createRequest() {
        IntervalStatusRequest request = new IntervalStatusRequest();
        try {
            PmUser m_user = MyApplication.getPmUser();
            Device m_device = MyApplication.getDevice();
            if (m_user != null && m_device != null) {
                // Always sent as "0", the same application code the login request uses.
                request.ApplicationCode = String.valueOf(0);
                request.Environment = String.format(context.getResources().getString(R.string.Environment));
                request.CompanyID = m_user._CompanyID;
                request.CountryID = m_user._CountryID;
                request.DeviceID = m_device._ID;
                request.DeviceName = m_device._Name;
                request.BranchID = m_user._BranchID;
                request.BranchName = m_user._BranchName;
                // Falls back to "0" when no sync timestamp has been stored yet.
                String lastSyncTimeStamp = Prefs.getString(PDec.LAST_SYNC_TIMESTAMP, "0");
                request.LastSyncedTimestamp = lastSyncTimeStamp;
                int versionNo = PmHelper.GetAppVersionCode(context);
                request.AppVersionCode = String.valueOf(versionNo);
                request.BatteryState = PmHelper.getBatteryState(context);
                request.BatteryLevel = String.valueOf(PmHelper.getBatteryLevel(context));
                request.BatteryTemp = LogsHelper.batteryTemperatureValue(context);
                request.UpTime = LogsHelper.getDeviceUptimeShorted();
                request.Imei = PmHelper.getDeviceIdentifier(context);
                request.SimSerial = PmHelper.getSimSerial(context);
                String comId = GcmHelper.getRegistrationId(context);
                request.ComID = comId;
                request.Mode = PmHelper.getMode();
                boolean isPmPlayer = Prefs.getBoolean(PDec.PM_TV_BOX, false);
                // CecStatus is set only when the PM_TV_BOX flag is true; otherwise the field keeps
                // the request's default.
                if (isPmPlayer) {
                    request.CecStatus = Prefs.getInt(PDec.CEC_STATUS, 0);
                }
                request.CurrentSpotName = m_device._SpotName;
                request.CurrentPositionNo = String.valueOf(m_device._PositionNo);
                request.Latitude = String.valueOf(GPSTracker.getBestLatitude(context));
                request.Longitude = String.valueOf(GPSTracker.getBestLongitude(context));
                request.StoreHoursVersion = StoreHoursHelper.getStoreHoursVersion();
                request.SignalType = PmHelper.getSignalType(context);
                request.SignalStrength = PmHelper.getSignalStrength(context);
                request.TimestampNow = PmHelper.GetTimeInMillisNow();
                request.ProductSelected = Prefs.getBoolean(PDec.PRODUCT_SELECTED, false);
                request.PairedDeviceID = PairedDevice.getPairedDeviceID();

                String tvAdvisorLicenseID = TvAdvisorHelper.GetKeyForTvAdvisorLicense(context);
                request.TvAdvisorLicenseID = tvAdvisorLicenseID;

                // Reads the same PM_TV_BOX flag that gated CecStatus above.
                request.IsPmPlayer = Prefs.getBoolean(PDec.PM_TV_BOX, false);
            } else {
                request = null;
            }
        } catch (Exception ex) {

        }
        return request;
    }

    /**
     * Applies a reply on the worker thread and returns it unchanged. Full handling happens only
     * while the LOGED_IN preference is true and a reply exists. In every other case it only
     * re-evaluates store hours from the stored schedule. Each step runs in order inside one outer
     * try, so an exception skips every step after it, but the reply is still returned.
     */
    private IntervalStatusResponse jobCompleted(IntervalStatusResponse resp) {
        try {
            if (Prefs.getBoolean(PDec.LOGED_IN, false) && resp != null) {

                // ServerTime arrives as text; a value that Long.parseLong rejects is dropped and
                // the stored SERVER_TIME keeps its old value.
                if (resp.ServerTime != null && !resp.ServerTime.equals("")) {
                    try {
                        long serverTime = Long.parseLong(resp.ServerTime);
                        Prefs.setPref(PDec.SERVER_TIME, serverTime);
                    } catch (Exception ex) {

                    }
                }

                // Fetched once and reused by the potato and password updates, which both write it
                // back to the session and to the database under _Pmuser.
                PmUser user = MyApplication.getPmUser();

                // These four preferences are overwritten from every logged-in reply without any
                // checks.
                Prefs.setPref(PDec.INTERVAL_DATA_PREFS, resp.IntervalDataPrefsJson);
                Prefs.setPref(PDec.LOG_TRY_ME_SESSIONS, resp.LogTryMeSessions);
                Prefs.setPref(PDec.LOG_PROOF_OF_PLAY, resp.LogProofOfPlay);
                Prefs.setPref(PDec.INTERVAL_SCREENSHOT, resp.IntervalScreenshot);

                DeviceStateLogHelper.getInstance(context).handleStatesFromService(resp.DeviceStateLogPrefsJson);

                // Three paths follow. A position number of -1 clears the paired device. With
                // PRODUCT_SELECTED true, the reply's device becomes the current device and its ID
                // becomes the pairing ID. Otherwise its fields are copied into the stored paired
                // device, and a new one is created if none exists.
                if (resp._NewProduct != null) {
                    if (resp._NewProduct._PositionNo == -1) {
                        Session.clearPairedDevice();
                    } else if(Prefs.getBoolean(PDec.PRODUCT_SELECTED, false)){
                        PairedDevice pDevice = Session.getPairedDevice(context);
                        Device device = resp._NewProduct;
                        pDevice._PairedID = device._ID;
                        Session.setPairedDevice(context, pDevice);
                        // The new device goes to both MyApplication and the session, so later
                        // reads from either source agree.
                        MyApplication.setDevice(device);
                        Session.setDevice(context, device);
                    }else{
                        PairedDevice pdev = Session.getPairedDevice(context);
                        if (pdev == null) {
                            pdev = new PairedDevice();
                        }
                        pdev._ID = resp._NewProduct._ID;
                        pdev._Name = resp._NewProduct._Name;
                        pdev._OsID = resp._NewProduct._OsID;
                        // A null brand from the server keeps the stored brand instead of erasing
                        // it.
                        if(resp._NewProduct._BrandID != null)
                        pdev._BrandID = resp._NewProduct._BrandID;
                        pdev._Code = resp._NewProduct._Code;
                        pdev._Description = resp._NewProduct._Description;
                        pdev._Price = resp._NewProduct._Price;
                        pdev._SpotName = resp._NewProduct._SpotName;
                        pdev._PositionNo = resp._NewProduct._PositionNo;
                        // isNew is cleared on every copy from the server.
                        pdev.isNew = false;
                        Session.setPairedDevice(context, pdev);
                    }
                }

                try{
                    // Version and value are updated only together; if either is missing, nothing
                    // changes. The inner catch stops a failure here, such as a null user, from
                    // aborting the steps that follow.
                    if(resp._PotatoVersion != null && resp._Potato != null) {
                        user._PotatoVersion = resp._PotatoVersion;
                        user._Potato = resp._Potato;
                        Session.setPmuser(context, user);
                        DatabaseHandler db = DatabaseHandler.getInstance(context);
                        db.updatePref("_Pmuser", new Gson().toJson(user));
                    }
                }catch (Exception ex){

                }

                // SYNC_POLICY is written before the sync check below reads it back, so the policy
                // in this reply decides this round; MEDIA_PATHS is stored as JSON.
                Prefs.setPref(PDec.SYNC_POLICY, resp._SyncPolicy);
                Prefs.setPref(PDec.MEDIA_PATHS, new Gson().toJson(resp._MediaPaths));

                // validate sync policy
                if (resp._HasToSync) {
                    // run sync
                    boolean isRunning = false;
                    // A sync task that is still pending or running blocks a second one. In that
                    // case LAST_SYNC_TIMESTAMP_TEMP is also left as it was.
                    if (HandleMessages.sync != null && (HandleMessages.sync.getStatus() == Status.RUNNING || HandleMessages.sync.getStatus() == Status.PENDING)) {
                        isRunning = true;
                    }

                    if (!isRunning) {
                        // start Job if not running
                        Prefs.setPref(PDec.LAST_SYNC_TIMESTAMP_TEMP, resp._LastChangeTimestampToSync);
                        boolean ignoreLocalServer = Prefs.getBoolean(PDec.IGNORE_LOCAL_SERVER, false);

                        // The cloud-only route is taken when the stored policy equals ONLY_CLOUD's
                        // value or IGNORE_LOCAL_SERVER is set. It turns SYNC_LOCALLY off and posts
                        // the get-media message; every other case hands the media paths to
                        // ExecuteSynchronizeAction.
                        if (Prefs.getString(PDec.SYNC_POLICY, "0").equals(SyncWithServerHelper.SyncPolicy.ONLY_CLOUD.value) || ignoreLocalServer) {
                            Prefs.setPref(PDec.SYNC_LOCALLY, false);
                            HandleMessages.ExecuteMsg(HandleMessages.TAG_GET_MEDIA, ProductMeService.pmservice);
                        } else {
                            // call ExecuteSynchronizeAction
                            ProductMeService.pmservice.ExecuteSynchronizeAction(resp._MediaPaths);
                        }
                    }
                } else {
                    // sync not needed but we need to save sync version from server
                    Prefs.setPref(PDec.LAST_SYNC_TIMESTAMP_TEMP, resp._LastChangeTimestampToSync);
                }

                // Device Server Interval
                Prefs.setPref(PDec.DEVICE_SERVER_INTERVAL, String.valueOf(resp._dInterval));

                // Update Policy
                Prefs.setPref(PDec.APP_LAST_VERSION, String.valueOf(resp._AppLastVersion));
                // APP_LAST_VERSION is kept as text, while the numeric _AppLastVersion is what the
                // update check below compares.
                Prefs.setPref(PDec.UPDATE_POLICY, resp._UpdatePolicy);

                // init Update event
                if (resp._AppLastVersion > PmHelper.GetAppVersionCode(context)) {
                    // Fires only when the server's version code is strictly higher: 42 against an
                    // installed 40 posts the update message, while 40 against 40 does nothing.
                    HandleMessages.ExecuteMsg(HandleMessages.TAG_UPDATE_AND_INSTALL_FROM_INTERVAL, ProductMeService.pmservice);
                }

                // product changed
                boolean changed = false;
                // A change is judged against the current device. A device with no spot name always
                // counts as changed. Otherwise the spot name and the position number, compared as
                // text, must both match the reply. For example, spot A at position 3 against a
                // reply of A and 4 posts NewPosition;A;4.
                Device m_device = MyApplication.getDevice();
                if (resp._Spot != null && resp._Position != null) {
                    if (m_device._SpotName != null) {
                        if (!m_device._SpotName.equals(resp._Spot) || !String.valueOf(m_device._PositionNo).equals(resp._Position)) {
                            changed = true;
                        }
                    } else {
                        changed = true;
                    }

                    if (changed) {
                        HandleMessages.ExecuteMsg("NewPosition;" + resp._Spot + ";" + resp._Position, ProductMeService.pmservice);
                    }
                }

                // password
                if (resp._Password != null && !resp._Password.equals("") && !resp._Password.equals(user._Password)) {
                    // A non-empty server password that differs from the user's replaces it in the
                    // session, in MyApplication and in the database copy under _Pmuser.
                    user._Password = resp._Password;
                    Session.setPmuser(context, user);
                    MyApplication.setPmUser(user);
                    DatabaseHandler db = DatabaseHandler.getInstance(context);
                    db.updatePref("_Pmuser", new Gson().toJson(user));
                }

                // battery temp edit local
                ProductMeService.pmservice.checkBatteryTemp(resp._BatteryTempMax);

                // store hours edit local
                StoreHoursHelper.executeStoreHours(resp._MyStoreHours, context, resp._HasStoreHours);

                // Operations run only when the list is non-empty and both a user and a device are
                // present. They are sorted in place with OperationsComparator first, so ExecuteOps
                // receives them in that order.
                if (resp._ButlerOperations != null) {
                    if (resp._ButlerOperations.size() > 0) {
                        // Sort Order by position
                        Collections.sort(resp._ButlerOperations, new OperationsComparator());

                        // Do operations from Cloud Station if any
                        if (MyApplication.getPmUser() != null && MyApplication.getDevice() != null) {
                            DatabaseHandler dbh = DatabaseHandler.getInstance(context);
                            PmHelper.ExecuteOps(resp._ButlerOperations, dbh, MyApplication.getPmUser(), MyApplication.getDevice(), ProductMeService.pmservice, context);
                        }
                    }
                }


            } else {
                // Reached when the device is not logged in or the call returned nothing. Store
                // hours are still enforced from the schedule JSON saved earlier, and this step is
                // skipped if none was saved.
                String jsonFromPref = Prefs.getString(PDec.STORE_HOURS_SCHEDULE, "");
                if (!jsonFromPref.equals("")) {
                    StoreHoursJsonDb myStoreHours = new Gson().fromJson(jsonFromPref, StoreHoursJsonDb.class);
                    StoreHoursHelper.checkStoreHours(myStoreHours, context);
                }
            }

        } catch (Exception ex) {

        }
        // Exceptions above are swallowed, so the reply comes back even if only some steps were
        // applied.
        return resp;
    }

}
