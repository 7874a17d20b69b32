/*
 * Sends a list of overlay files to the cloud SOAP service in one delete request, tagged with the
 * current user's company, country and branch and the current device ID. doInBackground ignores its
 * params and calls callCloud, which returns true once the call completes. Any failure, including a
 * missing user or device, yields false. Nothing acts on that result afterwards.
 */
package application.servicehandlers;

import android.content.Context;
import android.os.AsyncTask;

import application.classlib.Device;
import application.classlib.PmUser;
import application.overlay.DeleteOverlayFileRequest;
import application.overlay.DeviceOverlayFile;
import application.productmedev.MyApplication;
import application.productmedev.R;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DeleteOverlaysFromStorage extends AsyncTask<String, Integer, Boolean> {

    /**
     * The list is held by reference, and the request is built from it only when the task runs.
     */
    ArrayList<DeviceOverlayFile> overlays;
    Context context;

    public DeleteOverlaysFromStorage(ArrayList<DeviceOverlayFile> overlays, Context cont) {
        this.overlays = overlays;
        this.context = cont;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // callCloud already catches everything; this catch is an extra guard that also maps
            // failures to false.
            return callCloud();
        } catch (Exception e) {
            return false;
        }
    }

    private Boolean callCloud(String... params) {
        try {
            PmUser user = MyApplication.getPmUser();
            Device device = MyApplication.getDevice();
            String environment = String.format(context.getResources().getString(R.string.Environment));
            String serverUrl = String.format(context.getResources().getString(R.string.ServerUrlShared));
            String serviceUrl = serverUrl + "ClientService.asmx";
            SoapObject soapObject = new SoapObject("http://soapservice.example/", "DeleteOverlayFile");
            // The request bundles the overlay list with the user's company ID, country name and
            // branch ID, the device's ID and the environment string, and is sent as JSON under
            // "data".
            DeleteOverlayFileRequest req = new DeleteOverlayFileRequest(overlays, user._CompanyID, user._CountryName, user._BranchID, device._ID, environment);
            soapObject.addProperty("data", req.getJson());
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            try {
                HttpTransportSE transportSE = new HttpTransportSE(serviceUrl);
                // The reply is never read, so a service-side refusal still counts as success.
                transportSE.call("http://soapservice.example/DeleteOverlayFile", envelope);
            } catch (Exception e) {
                // A transport failure is reported as false. Errors while building the request are
                // caught by the outer catch and give the same result.
                return false;
            }


        } catch (Exception e) {
            return false;
        }
        // True here means only that the SOAP call returned without throwing.
        return true;
    }

    protected void onPostExecute(boolean s) {
    }

}
