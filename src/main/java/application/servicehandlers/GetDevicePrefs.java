/*
 * Fetches this device's preference settings from a server in the background and copies them into
 * the app's stored preferences. doInBackground asks ServerLib.checkBestServer() which route to
 * take: callLocal sends a form parameter to the best local server, while callCloud makes a SOAP
 * 1.1 call to the shared ASMX service. Both routes send the same request JSON, built from code
 * "0", credentials[0] and the Environment resource string, and parse the JSON reply into
 * DevicePrefs with Gson. Any failure on either route gives null. onPostExecute then writes
 * nothing, so the previous preferences stay in force.
 */
package application.servicehandlers;

import RalvoNor.GetDevicePreferencesRequest;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import application.classlib.DevicePrefs;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.R;
import application.services.ProductMeService;

import com.google.gson.Gson;

import java.util.HashMap;

import networking.ServerLib;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetDevicePrefs extends AsyncTask<String, Integer, DevicePrefs> {

    /**
     * Used only to read string resources while the task runs.
     */
    Context context;

    public GetDevicePrefs(Context ctx) {
        context = ctx;
    }

    /**
     * Only credentials[0] is read; if execute() gets no arguments, the index error is caught and
     * the task yields null like any other failure.
     */
    protected DevicePrefs doInBackground(String... credentials) {
        try {
            if (ServerLib.checkBestServer()) {
                return callLocal(credentials);
            } else {
                return callCloud(credentials);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns null for an exception, a null reply or an empty reply, so the caller cannot tell a
     * network error from an empty answer.
     */
    private DevicePrefs callLocal(String... credentials) {
        try {

            String env = String.format(context.getResources().getString(R.string.Environment));

            HashMap parameters = new HashMap<>();
            // The request object serializes itself through getJson(); the cloud route builds the
            // identical payload, so the server sees the same data whichever route is chosen.
            parameters.put("data", new GetDevicePreferencesRequest("0", credentials[0], env).getJson());

            String address = ProductMeService.bestServerAddress.ip + "/getDevicePreferences";

            String result = ServerLib.callWebService(address, parameters, true);

            if (result != null && !result.equals(""))
                return new Gson().fromJson(result, DevicePrefs.class);

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Only the SOAP call and the parsing are inside the try. A failure while building the envelope
     * propagates to doInBackground's catch, which also turns it into null.
     */
    private DevicePrefs callCloud(String... credentials) {

        Resources res = context.getResources();
        String serverurl = String.format(res.getString(R.string.ServerUrlShared));
        String env = String.format(res.getString(R.string.Environment));

        String serverUrl = serverurl + "ClientService.asmx";
        String serviceNameSpace = "http://service.example/";
        String serviceName = "GetDevicePreferences";
        String serviceAction = "http://service.example/GetDevicePreferences";

        String result = "";
        SoapObject rpc = new SoapObject(serviceNameSpace, serviceName);

        rpc.addProperty("data", new GetDevicePreferencesRequest("0", credentials[0],env).getJson());

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // With the dotNet flag set, ksoap2 encodes the body in the form ASMX services expect.
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(rpc);

        HttpTransportSE ht = new HttpTransportSE(serverUrl);

        try {
            ht.call(serviceAction, soapEnvelope);
            // The first property of the response body carries the JSON text. A failed call, a
            // failed cast or a failed parse all end in the catch below.
            SoapObject sodata = (SoapObject) soapEnvelope.bodyIn;
            result = sodata.getProperty(0).toString();
            return new Gson().fromJson(result, DevicePrefs.class);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Runs on the main thread after doInBackground and only writes preferences.
     */
    @Override
    protected void onPostExecute(DevicePrefs result) {

            if (result != null) {

                // The checks run in order, so a later flag wins: AutoRotate beats Landscape, which
                // beats Portrait. The initial "p" is always replaced by the if/else below.
                // Example: Portrait true, Landscape true, AutoRotate false gives "p" and then "l".
                // All three false gives "a".
                String defaultOrientation = "p";
                if (result._Portrait)
                    defaultOrientation = "p";
                else
                    defaultOrientation = "a";

                if (result._Landscape)
                    defaultOrientation = "l";

                if (result._AutoRotate)
                    defaultOrientation = "a";

                Prefs.setPref(PDec.ORIENT_PREF, defaultOrientation);

                Prefs.setPref(PDec.STRETCH_IMAGES, result._StretchImages);

                Prefs.setPref(PDec.INTERNET_AUTO_CONNECT, result._WiFiAutoConnect);

                // These three alarm flags are stored under literal key strings rather than PDec
                // constants, so any reader must use exactly the same text.
                Prefs.setPref("LockChargerPref", result._ChargerAlarm);

                Prefs.setPref("LockEarphonesPref", result._EarphonesAlarm);

                Prefs.setPref("LockSimCardPref", result._SimCardAlarm);

                Prefs.setPref(PDec.BTNS_AUTO_HIDE, result._AutoHideButtons);

                Prefs.setPref(PDec.VIDEO_AUTO_HIDE, result._AutoHideButtonsOnVideo);

                Prefs.setPref(PDec.HIDE_MEDIA_CONTROLLER, result._HideVideoControls);

                Prefs.setPref(PDec.BLOCK_BROWSERS, result._BlockBrowsers);

                Prefs.setPref(PDec.BLOCK_SETTINGS, result._BlockSettings);

                Prefs.setPref(PDec.BLOCK_PLAYSTORE, result._BlockPlayStore);

                Prefs.setPref(PDec.BLOCK_CAMERA, result._BlockCamera);

                // The texture-view write just below is the only one guarded by the stored value. A
                // stored false takes the server value, but a stored true stays true even when the
                // server sends false.
                Prefs.setPref(PDec.STORE_HOURS_ENABLED, result._EnableStoreHours);

                //if false then set them
                if(!Prefs.getBoolean(PDec.TEXTURE_VIEW_VIDEO,false))
                    Prefs.setPref(PDec.TEXTURE_VIEW_VIDEO, result._TextureViewVideo);

                Prefs.setPref(PDec.FULL_DEVICE_LOCK, result._FullDeviceLock);

                Prefs.setPref(PDec.KIOSK_MODE, result._KioskMode);

                Prefs.setPref(PDec.CLEAR_DEVICE_AFTER_TRYME, result._ClearDevice);

                Prefs.setPref(PDec.MOBILEDATA_AUTO_CONNECT, result._DataAutoConnect);

                Prefs.setPref(PDec.LOCK_DROP_DOWN, result._LockDropDown);
            }


    }

}
