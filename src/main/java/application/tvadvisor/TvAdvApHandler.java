/*
 * Runs on a background thread to point the device's Wi-Fi at a hidden network derived from an
 * identifier, or to forget such networks, then reports the outcome to a MediaActivity. A non-empty
 * first parameter builds the network name and replaces every saved network whose quoted SSID
 * begins with TVADV-. An empty one only removes those networks. The new network id, or -1 after a
 * removal or any exception, goes to tvAdvApMustConnectedId on the main thread in onPostExecute.
 */
package application.tvadvisor;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import application.productmedev.MediaActivity;

import java.util.ArrayList;

public class TvAdvApHandler extends AsyncTask<String, Integer, Integer> {

    /**
     * Passphrase shared by every network this task adds; it is wrapped in quotes below, as
     * WifiConfiguration expects for a WPA key.
     */
    private static String ApPassword = "1234567890";
    Context context;
    MediaActivity mediaActivity;

    public TvAdvApHandler(Context context, MediaActivity mediaActivity) {
        this.context = context;
        this.mediaActivity = mediaActivity;
    }

    @Override
    protected Integer doInBackground(String... params) {

        try {

            // A null first parameter throws here and ends in the catch, which returns -1.
            if (!params[0].equals("")) {

                // Upper-cases the id, drops its dashes and keeps the first 22 characters: a
                // 36-character id with 4 dashes becomes 32 characters, is cut to 22 and gives a
                // 28-character SSID. Fewer than 22 characters left after removing dashes makes
                // substring throw, so the task returns -1.
                String ApSid = "TVADV-"+params[0].toUpperCase().replace("-","").substring(0,22);

                WifiConfiguration wifiConfig = new WifiConfiguration();

                wifiConfig.SSID = "\""+ApSid+"\"";
                wifiConfig.preSharedKey = "\""+ApPassword+"\"";
                wifiConfig.hiddenSSID = true;

                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                    // wait until the supplicant responds
                    while (!wifiManager.pingSupplicant()) ;
                }

                // Ids are collected first and removed in a second pass, so nothing is removed
                // while the configured-network list is still being walked.
                ArrayList<Integer> ids = new ArrayList<>();

                for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
                    if (wc.SSID!=null && wc.SSID.startsWith("\"TVADV-")) {
                        ids.add(wc.networkId);
                    }
                 }

                for (int id : ids) {
                    wifiManager.removeNetwork(id);
                }

                // addNetwork returns -1 when the configuration is rejected, and that value reaches
                // the activity unchanged.
                int netId = wifiManager.addNetwork(wifiConfig);
                wifiManager.enableNetwork(netId, true);
                // Persists both the removals and the newly added network.
                wifiManager.saveConfiguration();

                return netId;

            } else {

                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                ArrayList<Integer> ids = new ArrayList<>();

                for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
                    if (wc.SSID!=null && wc.SSID.startsWith("\"TVADV-")) {
                        ids.add(wc.networkId);
                    }
                }

                for (int id : ids) {
                    wifiManager.removeNetwork(id);
                }

                // Persists the removals; this branch never connects, so it reports -1 just as a
                // failure does.
                wifiManager.saveConfiguration();

                return -1;
            }


        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread, so the activity can act on the id, or on -1, directly.
        mediaActivity.tvAdvApMustConnectedId(result);

    }

}
