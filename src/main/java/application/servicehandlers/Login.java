/*
 * Logs the device in with the user name and password passed as the first two task parameters, and
 * hands the resulting PmUser to the login screen. doInBackground uses the local server when
 * ServerLib.checkBestServer() is true and the SOAP cloud endpoint otherwise. Both routes send a
 * DeviceLoginRequest serialized to JSON in a field named data. Any failure yields null, and
 * onPostExecute passes that null on as well, so LoginActivity.LoginFinished receives every
 * outcome.
 */
package application.servicehandlers;

import RalvoNor.DeviceLoginRequest;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import application.classlib.PmUser;
import application.productmedev.LoginActivity;
import application.productmedev.R;
import application.services.ProductMeService;

import com.google.gson.Gson;

import java.util.HashMap;

import networking.ServerLib;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Login extends AsyncTask<String, Integer, PmUser> {

    Context context;
    /**
     * Copied from params by whichever call path runs; this class does not read them anywhere else.
     */
    String UserName;
    String Password;
    LoginActivity loginactivity;


    public Login(Context context, LoginActivity loginactivity) {
        this.context = context;
        this.loginactivity = loginactivity;
    }

    /**
     * params must hold at least the user name and password; with fewer entries, either path ends
     * with a null result.
     */
    @Override
    protected PmUser doInBackground(String... params) {

        try {
            if (ServerLib.checkBestServer()) {
                return callLocal(params);
            }else {
                return callCloud(params);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Posts to the deviceLogin path on the chosen local server; a null or empty body, or any
     * exception, gives null.
     */
    private PmUser callLocal(String ... params) {
        try {
            UserName = params[0];
            Password = params[1];
            String environment = String.format(context.getResources().getString(R.string.Environment));

            HashMap<String, String> postDataParams = new HashMap<String, String>();
            // The application code is sent as "0" and the environment name comes from resources,
            // the same values the cloud path sends.
            DeviceLoginRequest loginRequest = new DeviceLoginRequest(String.valueOf(0), UserName, Password, environment);
            postDataParams.put("data", loginRequest.getJson());

            String url = ProductMeService.bestServerAddress.ip + "/" + "deviceLogin";
            String jsonResp = ServerLib.callWebService(url, postDataParams, false);

            if(jsonResp != null && !jsonResp.equals("")) {
                return new Gson().fromJson(jsonResp, PmUser.class);
            }
        }catch (Exception ex){

        }
        return null;
    }

    /**
     * The request is built outside this method's try, so a missing parameter or a resource error
     * propagates to doInBackground's catch, which also returns null.
     */
    private PmUser callCloud(String... params) {
        UserName = params[0];
        Password = params[1];
        Resources res = context.getResources();
        String ServerUrl = String.format(res.getString(R.string.ServerUrlShared));
        String environment = String.format(res.getString(R.string.Environment));
        String asmxPath = "ClientService.asmx";
        String URL = ServerUrl + asmxPath;
        String soapaction = "http://webservice.example/DeviceLogIn";
        SoapObject collector = new SoapObject("http://webservice.example/", "DeviceLogIn");
        DeviceLoginRequest loginRequest = new DeviceLoginRequest(String.valueOf(0), UserName, Password, environment);
        collector.addProperty("data", loginRequest.getJson());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(collector);
        try {
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(soapaction, envelope);
            SoapObject response = (SoapObject)envelope.bodyIn;
            String jsonResp = response.getProperty(0).toString();
            return new Gson().fromJson(jsonResp, PmUser.class);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(PmUser mUser) {
        // Runs on the main thread with either the parsed user or null.
        loginactivity.LoginFinished(mUser);
    }
}
