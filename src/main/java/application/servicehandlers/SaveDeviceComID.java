/*
 * Sends the device's communication ID to a separate SOAP service, SaveDeviceComID.asmx under the
 * ServerUrl resource, and returns the service's plain-text answer or "failed". The five task
 * parameters are, in order, user name, password, branch ID, device ID and communication ID. They
 * go out as individual SOAP properties together with the environment name from resources.
 */
package application.servicehandlers;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import application.productmedev.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SaveDeviceComID extends AsyncTask<String, Void, String> {

    Context context;

    public SaveDeviceComID(Context context){

        this.context=context;
    }

    /**
     * Parameter reads, including the debug log, sit outside the try, so fewer than five parameters
     * throw instead of returning "failed".
     */
    @Override
    protected String doInBackground(String... strings) {

        Resources res=context.getResources();
        String ServerUrl = String.format(res.getString(R.string.ServerUrl));
        String asmxPath="SaveDeviceComID.asmx";

        String environment = String.format(res.getString(R.string.Environment));
        String URL=ServerUrl+asmxPath;

        String result="";

        String soapaction="http://webservice.example/SaveComID";
        SoapObject collector = new SoapObject("http://webservice.example/","SaveComID");

        // Logs every parameter except index 1.
        Log.d("result comid save",strings[0]+" , "+strings[2]+" , "+strings[3]+" , "+strings[4]);

        collector.addProperty("UserName",strings[0]);        //UserName
        collector.addProperty("Password",strings[1]);            //Password
        collector.addProperty("BranchID",strings[2]);
        collector.addProperty("DeviceID",strings[3]);
        collector.addProperty("ComID",strings[4]);
        collector.addProperty("Environment",environment);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        envelope.setOutputSoapObject(collector);

        try {

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(soapaction, envelope);

            // The reply is read as a single primitive value and returned as its text.
            SoapPrimitive response = (SoapPrimitive)envelope.getResponse();

            result = response.toString();

        } catch (Exception e) {

            // The marker "failed" stands for any transport or cast error.
            return "failed";
        }

        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        // Logs the result under the same tag as the request log.
        Log.d("result comid save",s);
        if(s.equals("failed")){
        }
    }
}
