/*
 * Sends a button registration request to the cloud SOAP service and reports the parsed reply to
 * ButtonRegisterActivity. The request is fixed by the constructor, and task parameters are
 * ignored. doInBackground posts the request's JSON as the data property of a RegisterPairMeButtons
 * call to ClientService.asmx under the shared server URL. It parses the first property of the
 * reply body as RegisterPairMeButtonsResponse.
 */
package application.servicehandlers;

import RalvoNor.RegisterPairMeButtonsRequest;
import RalvoNor.RegisterPairMeButtonsResponse;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import application.productmedev.ButtonRegisterActivity;
import application.productmedev.R;

import com.google.gson.Gson;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RegisterPairMeButtons extends AsyncTask<String, Integer, RegisterPairMeButtonsResponse> {

    Context context;
    RegisterPairMeButtonsRequest regReq;
    ButtonRegisterActivity act;

    public RegisterPairMeButtons(RegisterPairMeButtonsRequest req, Context context, ButtonRegisterActivity act) {
        this.context = context;
        this.act = act;
        this.regReq = req;
    }

    @Override
    protected RegisterPairMeButtonsResponse doInBackground(String... strings) {

        try {

            Resources res = context.getResources();
            String ServerUrl = String.format(res.getString(R.string.ServerUrlShared));

            String asmxPath = "ClientService.asmx";

            String URL = ServerUrl + asmxPath;


            String soapaction = "http://webservice.example/RegisterPairMeButtons";

            SoapObject collector = new SoapObject("http://webservice.example/", "RegisterPairMeButtons");

            // The payload comes from the request's getJson; a null request throws here and the
            // task ends with null.
            collector.addProperty("data", this.regReq.getJson());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Switches ksoap2 to the encoding an ASP.NET asmx service expects.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(collector);


            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

            androidHttpTransport.call(soapaction, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            String jsonResp = response.getProperty(0).toString();

            return new Gson().fromJson(jsonResp, RegisterPairMeButtonsResponse.class);


        } catch (Exception ex) {

        }
        // Reached after any exception, so the activity then receives null.
        return null;
    }


    @Override
    protected void onPostExecute(RegisterPairMeButtonsResponse regResp) {
        // Called on the main thread for success and failure alike.
        act.registerBtnsFinished(regResp);
    }
}
