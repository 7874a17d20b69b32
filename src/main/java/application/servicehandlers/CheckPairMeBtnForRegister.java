/*
 * Asks the cloud SOAP service whether a given button ID can be registered for the current user's
 * company, and passes the parsed answer to ButtonRegisterActivity. doInBackground sends the button
 * ID from params[0], together with the company ID and environment, and turns the JSON reply into a
 * response object. onPostExecute always calls checkBtnFinished with that object, or with null
 * after any failure, along with the list position given at construction.
 */
package application.servicehandlers;

import RalvoNor.CheckPairMeBtnForRegisterRequest;
import RalvoNor.CheckPairMeBtnForRegisterResponse;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import application.productmedev.ButtonRegisterActivity;
import application.productmedev.MyApplication;
import application.productmedev.R;

import com.google.gson.Gson;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CheckPairMeBtnForRegister extends AsyncTask<String, Integer, CheckPairMeBtnForRegisterResponse> {

    Context context;
    ButtonRegisterActivity act;
    /**
     * The list position is not used by the request; it is only handed back to the activity with
     * the result. -1 is the value before the constructor runs.
     */
    int posToRemoveFrom = -1;

    public CheckPairMeBtnForRegister(Context context, ButtonRegisterActivity act, int posToRemoveFrom) {
        this.context = context;
        this.act = act;
        this.posToRemoveFrom = posToRemoveFrom;
    }

    @Override
    protected CheckPairMeBtnForRegisterResponse doInBackground(String... params) {
        try {
            String btnId = params[0];
            Resources res = context.getResources();
            String serverUrl = String.format(res.getString(R.string.ServerUrlShared));
            String environment = String.format(res.getString(R.string.Environment));
            String serviceUrl = serverUrl + "ClientService.asmx";
            SoapObject soapObject = new SoapObject("http://soapservice.example/", "CheckPairMeBtnForRegister");
            // MyApplication.getPmUser() must be non-null here; otherwise the NullPointerException
            // is caught and the task returns null.
            CheckPairMeBtnForRegisterRequest req = new CheckPairMeBtnForRegisterRequest(btnId, MyApplication.getPmUser()._CompanyID, environment);
            soapObject.addProperty("data", req.getJson());
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE transportSE = new HttpTransportSE(serviceUrl);
            transportSE.call("http://soapservice.example/CheckPairMeBtnForRegister", envelope);
            SoapObject resSoap = (SoapObject) envelope.bodyIn;
            // The reply JSON is in the first property of the response body.
            String resultJson = resSoap.getProperty(0).toString();
            CheckPairMeBtnForRegisterResponse resp = new Gson().fromJson(resultJson, CheckPairMeBtnForRegisterResponse.class);
            // The button ID is set from the request, so the activity can tell which button the
            // response belongs to whatever the JSON contained. A JSON body of "null" makes resp
            // null, and this line then throws and is caught.
            resp.ButtonID = btnId;
            Log.d("tag", "doInBackground: ");
            return resp;
        } catch (Exception e) {
            // Every failure is collapsed to null, so the activity must handle a null response.
            return null;
        }
    }


    @Override
    protected void onPostExecute(CheckPairMeBtnForRegisterResponse finalResult) {
        // The activity receives the response, or null, together with the position passed to the
        // constructor.
        act.checkBtnFinished(finalResult, posToRemoveFrom);

    }
}
