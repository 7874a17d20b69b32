/*
 * Asks the push service to send a message to the store's butlers and, for one message type,
 * records that it was delivered. params[0] is the branch ID and params[1] the message text. The
 * message type given to the constructor is used only after the call. The reply is a single
 * primitive whose text is returned, or null on any failure.
 */
package application.servicehandlers;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SendMessageToAllButlers extends AsyncTask<String, Integer, String> {

    Context context;
    /**
     * Serves both as a filter and as the preference key that onPostExecute compares it with.
     */
    String messageType;

    public SendMessageToAllButlers(Context context, String messageType){
        this.context = context;
        this.messageType = messageType;
    }

    @Override
    protected String doInBackground(String... params) {

        String response = null;
        Resources res=context.getResources();
        String ServerUrl = String.format(res.getString(R.string.ServerUrl));

        String asmxPath="SendPushFromDevice.asmx";

        String environment = String.format(res.getString(R.string.Environment));

        String url=ServerUrl+asmxPath;

        String soapaction="http://webservice.example/SendToStoreButlers";
        SoapObject collector = new SoapObject("http://webservice.example/","SendToStoreButlers");


        collector.addProperty("BranchID",params[0]);
        collector.addProperty("message",params[1]);
        collector.addProperty("Environment", environment);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        envelope.setOutputSoapObject(collector);

        try {

            // The second argument sets ksoap2's timeout to 10000 ms, so a server that never
            // answers ends in the catch instead of holding the task open.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(url, 10000);
            androidHttpTransport.call(soapaction, envelope);

            SoapPrimitive resp = (SoapPrimitive)envelope.getResponse();
            response = resp.toString();

        } catch (Exception e) {

            response = null;
        }

        return response;
    }

    @Override
    protected void onPostExecute(String s) {



        // VIDEO_ERROR_NOTIF is set to true only when the server answered exactly "true" and this
        // task was created with that same key as its message type. Any other reply or type leaves
        // preferences untouched.
        if(s != null && messageType != null) {
            if (s.equals("true") && messageType.equals(PDec.VIDEO_ERROR_NOTIF)) {
                Prefs.setPref(PDec.VIDEO_ERROR_NOTIF, true);
            }
        }
    }
}
