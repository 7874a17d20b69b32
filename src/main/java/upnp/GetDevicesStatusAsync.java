/*
 * Polls each given Yamaha device's main-zone status over HTTP in the background and marks it
 * enabled or not from the reply. It also asks standby devices to power on. The whole device list
 * is then sent as JSON to the page's updateDevices function. The device objects are changed in
 * place, so the caller's list sees the new Enabled flags.
 */
package upnp;

import android.os.AsyncTask;

import application.classlib.Apps.Yamaha.YamahaDevice;
import application.productmedev.MediaActivity;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class GetDevicesStatusAsync  extends AsyncTask<String, Void, String> {
    private ArrayList<YamahaDevice> devices;

    public GetDevicesStatusAsync(ArrayList<YamahaDevice> devices){
        this.devices = devices;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            for (YamahaDevice device : this.devices) {
                String url = "http://" + device.ip + "/YamahaExtendedControl/v1/main/getStatus";
                String response = sendGET(url);
                // A null reply, from a non-200 status or a failed request, leaves Enabled as it
                // was, which findDevices sets to false.
                if (response != null && !response.equals("")) {
                    // Gson throws on malformed JSON. The throw lands in the catch below and skips
                    // every remaining device, but onPostExecute still sends the list.
                    YamahaDeviceStatus status = new Gson().fromJson(response, YamahaDeviceStatus.class);
                    device.Enabled = true;
                    // A reply without a power field counts as on.
                    if (status != null && "standby".equals(status.power)) {
                        device.Enabled = false;

                        //Wake up device
                        String wakeUrl = "http://" + device.ip + "/YamahaExtendedControl/v1/main/setPower?power=on";
                        // The wake request's reply is ignored, so the device is reported as
                        // disabled in this round even if it powers on.
                        sendGET(wakeUrl);
                    }
                }
            }

            return "OK";
        }
        catch (Exception ex) {
            return "FAILED";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread after doInBackground and sends the list whichever result string
        // was returned.
        String json = new Gson().toJson(this.devices);
        MediaActivity.inst.webView.loadUrl("javascript:updateDevices(" + json + ")");
    }
    /**
     * Unlike the other GET helper, any non-200 status or exception gives null here.
     */
    private static String sendGET(String url) {
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();

            con.setRequestMethod("GET");

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { // success
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        con.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                return response.toString();
            }
        }
        catch (Exception ignored){

        }

        return null;
    }
}
