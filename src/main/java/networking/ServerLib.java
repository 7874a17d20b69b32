package networking;

import application.helpers.PDec;
import application.helpers.Prefs;
import application.helpers.SyncWithServerHelper.SyncPolicy;
import application.productmedev.MyApplication;
import application.services.ProductMeService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls to the store's LAN server, which UdpDiscovery finds.
 */
public class ServerLib
{
    /**
     * Takes the best LAN server into ProductMeService.bestServerAddress; true when there is one
     * with an address and the prefs don't say cloud only.
     */
    public static boolean checkBestServer()
    {
        // Either pref returns false before discovery runs, and bestServerAddress keeps whatever it
        // held before.
        if (Prefs.getBoolean(PDec.IGNORE_LOCAL_SERVER, false)
                || Prefs.getString(PDec.SYNC_POLICY, "0").equals(SyncPolicy.ONLY_CLOUD.value))
            return false;

        // Written even when the lookup finds nothing, so later readers see null, not a stale
        // server.
        ProductMeService.bestServerAddress = UdpDiscovery.getInstance(MyApplication.getAppCxt()).getBestServerAddress();
        return ProductMeService.bestServerAddress != null
                && ProductMeService.bestServerAddress.ip != null
                && !ProductMeService.bestServerAddress.ip.equals("");
    }

    /**
     * POSTs the params as a form to the LAN server; url is "host[:port]/endpoint" (or a full
     * http:// url). longCall=false for the quick calls (ping, log-in) that must not hang.
     * Returns the reply body, or null when the call fails.
     */
    public static String callWebService(String url, HashMap<String, String> params, boolean longCall)
    {
        HttpURLConnection conn = null;
        try
        {
            StringBuilder form = new StringBuilder();
            // An empty map sends an empty body. A null key or value makes URLEncoder throw, which
            // the catch below turns into null.
            for (Map.Entry<String, String> p : params.entrySet())
            {
                if (form.length() > 0) form.append("&");
                form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }

            conn = (HttpURLConnection) new URL(url.startsWith("http") ? url : "http://" + url).openConnection();
            conn.setConnectTimeout(15000);
            // Worst case: 15 s to connect plus 60 s to read on a long call, or 15 s on a quick
            // one.
            conn.setReadTimeout(longCall ? 60000 : 15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(form.toString().getBytes("UTF-8"));
            os.close();

            // Any status other than 200, other 2xx codes included, is reported the same as a
            // failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            // Lines are rejoined with "\n": "a\r\nb\n" comes back as "a\nb", with the final
            // newline dropped.
            String line, sep = "";
            while ((line = in.readLine()) != null)
            {
                body.append(sep).append(line);
                sep = "\n";
            }
            in.close();
            return body.toString();
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // Runs on every path, the early null returns included.
            if (conn != null) conn.disconnect();
        }
    }
}
