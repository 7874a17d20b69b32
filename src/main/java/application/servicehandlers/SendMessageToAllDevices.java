/*
 * Asks the push service to send a message to the other devices of a branch. Branch ID, device ID
 * and message are all fixed by the constructor, and task parameters are ignored. The result only
 * tells whether the SOAP call completed: it becomes true once the call returns and the reply body
 * converts to text.
 */
package application.servicehandlers;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import application.productmedev.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SendMessageToAllDevices extends AsyncTask<String, Integer, Boolean> {

    Context context;
    String message, DeviceID, BranchID;

    public SendMessageToAllDevices(Context context, String BranchID, String DeviceID, String message){

        this.context = context;
        this.message = message;
        this.BranchID = BranchID;
        this.DeviceID = DeviceID;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        // Starts false and changes only after both the call and the reading of the reply succeed.
        boolean isSent = false;
        Resources res=context.getResources();
        String ServerUrl = String.format(res.getString(R.string.ServerUrl));

        String asmxPath="SendPushFromDevice.asmx";

        String environment = String.format(res.getString(R.string.Environment));

        String url=ServerUrl+asmxPath;

        String soapaction="http://webservice.example/SendToStoreDevices";
        SoapObject collector = new SoapObject("http://webservice.example/","SendToStoreDevices");


        collector.addProperty("BranchID", BranchID);
        collector.addProperty("DeviceID", DeviceID);
        collector.addProperty("message",message);
        // The environment name from resources is sent along, as in the butler push call.
        collector.addProperty("Environment", environment);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        envelope.setOutputSoapObject(collector);

            try {

            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            androidHttpTransport.call(soapaction, envelope);

            // A reply body that is absent or is not a SoapObject throws here and leaves the result
            // false; the reply text itself is never inspected.
            SoapObject response = (SoapObject)envelope.bodyIn;
            String resp = response.toString();
                isSent = true;
            }catch (Exception ex){
                // Failures are logged only at debug level, with the exception message used as the
                // log tag.
                String errorMessage = ex.getMessage();
                Log.d(errorMessage, "error");
            }

        return isSent;
    }

    @Override
    protected void onPostExecute(Boolean isSent) {


    }
}
