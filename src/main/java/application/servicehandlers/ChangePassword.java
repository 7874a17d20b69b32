/*
 * Changes the client's password through either the local best server or the cloud SOAP service,
 * and updates ChangePassActivity with the result. doInBackground picks the route with
 * ServerLib.checkBestServer. Both routes send the same JSON request built from three caller params
 * plus the environment string, and both return the server's reply string, or null on failure.
 * onPostExecute restores the button, hides the progress indicator, and then picks one of three
 * activity callbacks based on that string.
 */
package application.servicehandlers;

import RalvoNor.ChangeClientPasswordRequest;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;

import application.productmedev.ChangePassActivity;
import application.productmedev.R;
import application.services.ProductMeService;

import java.util.HashMap;

import networking.ServerLib;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ChangePassword extends AsyncTask<String, Integer, String> {
    Context context;
    ChangePassActivity changepassactivity;

    public ChangePassword(Context context, ChangePassActivity changePassActivity) {
        this.context = context;
        this.changepassactivity = changePassActivity;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // When a local best server is available, the call goes to it; otherwise it goes to the
            // cloud service. Any exception here is turned into null.
            if (ServerLib.checkBestServer()) {
                return callLocal(params);
            } else {
                return callCloud(params);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private String callLocal(String... params) {
        try {
            String environment = String.format(context.getResources().getString(R.string.Environment));
            HashMap parameters = new HashMap<>();
            // The first request argument is the fixed string "0", followed by params[0], params[1]
            // and params[2] in order. Fewer than three params throws and is caught, so the
            // activity sees a server error.
            ChangeClientPasswordRequest req = new ChangeClientPasswordRequest(String.valueOf(0), params[0], params[1], params[2], environment);
            parameters.put("data", req.getJson());
            // The JSON goes under the "data" key to the changeClientPassword path on the best
            // server's address, and the raw reply string is returned as is.
            return ServerLib.callWebService(ProductMeService.bestServerAddress.ip + "/changeClientPassword", parameters, true);
        } catch (Exception e) {
            return null;
        }
    }

    private String callCloud(String... params) {
        Resources res = context.getResources();
        String serverUrl = String.format(res.getString(R.string.ServerUrlShared));
        String environment = String.format(res.getString(R.string.Environment));
        String serviceUrl = serverUrl + "ClientService.asmx";
        SoapObject soapObject = new SoapObject("http://soapservice.example/", "ChangeClientPassword");
        // This is built outside the try, so a missing param throws out of callCloud and is caught
        // by doInBackground, which still yields null.
        ChangeClientPasswordRequest req = new ChangeClientPasswordRequest(String.valueOf(0), params[0], params[1], params[2], environment);
        soapObject.addProperty("data", req.getJson());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapObject);
        SoapPrimitive resultSoap;
        String newPass;
        try {
            // The second constructor argument is a 10000 ms timeout, so a slow cloud service turns
            // into a null result and not a long hang.
            HttpTransportSE transportSE = new HttpTransportSE(serviceUrl, 10000);
            transportSE.call("http://soapservice.example/ChangeClientPassword", envelope);
            // The reply is expected to be a simple value; a complex reply fails the cast and
            // returns null.
            resultSoap = (SoapPrimitive) envelope.getResponse();
            newPass = resultSoap.toString();
            return newPass;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String newPass) {
        // The button and progress views are reset before the result is examined, so the UI
        // recovers on every outcome.
        changepassactivity.ChangePassBtn.setVisibility(View.VISIBLE);
        changepassactivity.ChangePassProg.setVisibility(View.GONE);
        // null means the call could not be made, so ServerError is shown. The literal "false"
        // means the server refused, so ErrorAlert is shown. Any other string is treated as the new
        // password and passed to PasswordChanged.
        if (newPass != null) {
            if (newPass.equals("false")) {
                changepassactivity.ErrorAlert();
            } else {
                changepassactivity.PasswordChanged(newPass);
            }
        } else {
            changepassactivity.ServerError();
        }
    }
}
