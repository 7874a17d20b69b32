/*
 * Sends a status message for one user ID to a SOAP web service on a background thread.
 * doInBackground reads the server URL and environment from string resources, builds a
 * SendStatusToButler request with message, UserID and Environment, and posts it. The Boolean
 * result is true unless the call or the response cast throws. The String params given to execute
 * are not read, and onPostExecute does nothing with the result.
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

public class SendStatusGCM extends AsyncTask<String, Integer, Boolean> {
    final String NAMESPACE = "http://service.example/";
    final String SOAP_ACTION = NAMESPACE + "SendStatusToButler";
    Context context;
    String message;
    String UserID;

    public SendStatusGCM(Context con, String mess, String UserId) {
        context = con;
        message = mess;
        UserID = UserId;
    }

    protected Boolean doInBackground(String... params) {
        Resources res = context.getResources();
        // String.format with no arguments still parses the resource text, so a percent sign in it
        // would be read as a format specifier.
        final String SERVER_URL = (String.format(res.getString(R.string.ServerUrl)));
        final String Environment = (String.format(res.getString(R.string.Environment)));
        final String URL = SERVER_URL + "SendPushFromDevice.asmx";
        final String METHOD_NAME = "SendStatusToButler";
        boolean result = true;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        Log.d("asdasdasdasdasdsa", UserID);
        Log.d("asdasdasdasdasdsa", message);
        request.addProperty("message", message);
        request.addProperty("UserID", UserID);
        request.addProperty("Environment", Environment);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Tells ksoap2 to encode the request the way .NET web services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE httpTransport = new HttpTransportSE(URL);

        try {
            httpTransport.call(SOAP_ACTION, envelope);
            // a fault body fails this cast and counts as an error
            SoapObject response = (SoapObject) envelope.bodyIn;

        } catch (Exception e) {
            Log.d("SendStatusGCM", "error: " + e.getMessage());
            // Any exception, network or cast, only flips the result to false after logging;
            // nothing is rethrown.
            result = false;
        }
        return result;
    }

    protected void onPostExecute(Boolean result) {
    }

}
