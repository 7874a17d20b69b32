/*
 * Sends a status message to every recipient of one branch through a SOAP web service on a
 * background thread. doInBackground takes the server URL and environment from string resources,
 * builds a SendStatusToAllButlers request with message, BranchID and Environment, and posts it. It
 * returns true unless the call or the response cast throws. The execute params go unread, and
 * onPostExecute leaves the result unused.
 */
package application.butler;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import application.productmedev.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SendStatusToAll extends AsyncTask<String, Integer, Boolean> {
    final String NAMESPACE = "http://service.example/";
    final String SOAP_ACTION = NAMESPACE + "SendStatusToAllButlers";
    Context context;
    String message;
    String BranchID;

    public SendStatusToAll(Context con, String mess, String BranchId) {
        context = con;
        message = mess;
        BranchID = BranchId;
    }

    protected Boolean doInBackground(String... params) {
        Resources res = context.getResources();
        final String SERVER_URL = (String.format(res.getString(R.string.ServerUrl)));
        final String Environment = (String.format(res.getString(R.string.Environment)));
        // Same endpoint as SendStatusGCM; only the SOAP method and the BranchID property differ.
        final String URL = SERVER_URL + "SendPushFromDevice.asmx";
        final String METHOD_NAME = "SendStatusToAllButlers";
        boolean result = true;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        Log.d("asdasdasdasdasdsa", BranchID);
        Log.d("asdasdasdasdasdsa", message);
        request.addProperty("message", message);
        request.addProperty("BranchID", BranchID);
        request.addProperty("Environment", Environment);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 encode the request in the form .NET web services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE httpTransport = new HttpTransportSE(URL);

        try {
            httpTransport.call(SOAP_ACTION, envelope);
            // a fault body fails this cast and counts as an error
            SoapObject response = (SoapObject) envelope.bodyIn;

        } catch (Exception e) {
            Log.d("SendStatusToAll", "error: " + e.getMessage());
            // Failures are logged and reported only through the false return value.
            result = false;
        }
        return result;
    }

    protected void onPostExecute(Boolean result) {
    }

}
