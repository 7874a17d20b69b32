/*
 * Runs one HTTP GET off the UI thread and returns the body as the task result. The first parameter
 * is the URL. A 200 reply gives its lines joined with no separators, any other status gives that
 * code as text, and any exception gives null. onPostExecute does nothing with the result.
 */
package upnp;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CallYamahaDeviceGET  extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
        return sendGET(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {

    }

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

            } else {
                // A non-200 status, for example 404, comes back as the string "404" in place of a
                // body.
                return String.valueOf(responseCode);
            }

        }
        catch (Exception ex){
            return null;
        }
    }
}
