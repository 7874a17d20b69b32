/*
 * Sends a call-assistant request to the butler SOAP service on a background thread. The caller
 * passes the device name, device ID, branch ID and timestamp as params in that order, and the
 * environment string resource is added as a fifth field. The Boolean result only tells whether the
 * call completed, and onPostExecute ignores it, so callers get no feedback.
 */
package application.servicehandlers;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import application.productmedev.MediaActivity;
import application.productmedev.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CallAssistant extends AsyncTask<String, Integer, Boolean> {
    Context context;
    MediaActivity mactivity;

    public CallAssistant(Context context, MediaActivity activity) {
        this.context = context;
        mactivity = activity;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Resources res = context.getResources();
        // String.format with no arguments only returns the format string itself, here the butler
        // server base URL.
        String serverUrl = String.format(res.getString(R.string.ServerUrlButler));
        String environment = String.format(res.getString(R.string.Environment));
        String serviceUrl = serverUrl + "ButlerService.asmx";
        SoapObject soapObject = new SoapObject("http://soapservice.example/", "CallAssistant");
        soapObject.addProperty("DeviceName", params[0]);
        soapObject.addProperty("DeviceID", params[1]);
        soapObject.addProperty("BranchID", params[2]);
        soapObject.addProperty("Timestamp", params[3]);
        soapObject.addProperty("Environment", environment);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapObject);
        try {
            HttpTransportSE transportSE = new HttpTransportSE(serviceUrl);
            transportSE.call("http://soapservice.example/CallAssistant", envelope);
            SoapObject resSoap = (SoapObject) envelope.bodyIn;
            // True means only that the transport call returned without throwing; the response body
            // is never examined.
            return true;
        } catch (Exception e) {
            // Any failure logs the exception message and returns false; String.valueOf guards
            // against a null message.
            Log.d("asdasdasdasdasdas", String.valueOf(e.getLocalizedMessage()));
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean x) {
    }

}
