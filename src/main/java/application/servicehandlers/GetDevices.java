/*
 * Loads the device list with details for one credential in the background and hands it to
 * SelectDeviceActivity. Like the other handlers, it takes the local route when
 * ServerLib.checkBestServer() says so and the cloud SOAP route otherwise. Every failure is folded
 * into null. onPostExecute reaches straight into the activity's StartBtn, progbar, initListView
 * and CreateErrorDialog, so the activity must have those ready before the task finishes.
 */
package application.servicehandlers;

import RalvoNor.GetDevicesWithDetailsRequest;
import RalvoNor.GetDevicesWithDetailsResponse;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;

import application.productmedev.R;
import application.productmedev.SelectDeviceActivity;
import application.services.ProductMeService;

import com.google.gson.Gson;

import java.util.HashMap;

import networking.ServerLib;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetDevices extends
        AsyncTask<String, Integer, GetDevicesWithDetailsResponse> {

    Context context;
    /**
     * Updated directly from onPostExecute on the main thread.
     */
    SelectDeviceActivity selectdeviceactivity;

    public GetDevices(Context ctx, SelectDeviceActivity activity) {
        context = ctx;
        selectdeviceactivity = activity;
    }

    /**
     * If checkBestServer throws, the result is null and the activity shows its error dialog.
     */
    protected GetDevicesWithDetailsResponse doInBackground(String... credentials) {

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
     * Application code String.valueOf(0) is "0", the same code the cloud request sends. A null or
     * empty reply counts as failure.
     */
    private GetDevicesWithDetailsResponse callLocal(String... credentials) {
        try {
            String env = String.format(context.getResources().getString(R.string.Environment));

            HashMap parameters = new HashMap<>();
            parameters.put("data", new GetDevicesWithDetailsRequest(String.valueOf(0), credentials[0], env).getJson());

            String address = ProductMeService.bestServerAddress.ip + "/getDevicesWithDetails";

            String result = ServerLib.callWebService(address, parameters, true);

            if (result != null && !result.equals(""))
                return new Gson().fromJson(result, GetDevicesWithDetailsResponse.class);

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Envelope setup sits outside the try, but any exception from it is still caught by
     * doInBackground and becomes null.
     */
    private GetDevicesWithDetailsResponse callCloud(String... credentials) {

        Resources res = context.getResources();
        String serverurl = String.format(res.getString(R.string.ServerUrlShared));
        String env = String.format(res.getString(R.string.Environment));

        String serverUrl = serverurl + "ClientService.asmx";
        String serviceNameSpace = "http://service.example/";
        String serviceName = "GetDevicesWithDetails";
        String serviceAction = "http://service.example/GetDevicesWithDetails";

        String result = "";
        SoapObject rpc = new SoapObject(serviceNameSpace, serviceName);

        rpc.addProperty("data", new GetDevicesWithDetailsRequest(String.valueOf(0), credentials[0], env).getJson());

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(rpc);

        HttpTransportSE ht = new HttpTransportSE(serverUrl);

        try {
            ht.call(serviceAction, soapEnvelope);
            SoapObject sodata = (SoapObject) soapEnvelope.bodyIn;
            // The device list comes back as a JSON string in the first response property.
            result = sodata.getProperty(0).toString();
            return new Gson().fromJson(result, GetDevicesWithDetailsResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The start button is shown and the progress bar hidden on every outcome, success or failure,
     * before the result is checked.
     */
    @Override
    protected void onPostExecute(GetDevicesWithDetailsResponse result) {

        selectdeviceactivity.StartBtn.setVisibility(View.VISIBLE);
        selectdeviceactivity.progbar.setVisibility(View.GONE);

        // Null covers network errors, an empty local reply, a missing credential and failed
        // parsing, and all of them lead to the error dialog.
        if (result != null) {
            selectdeviceactivity.initListView(result);
        } else {
            selectdeviceactivity.CreateErrorDialog();
        }
    }


}
