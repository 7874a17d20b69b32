/*
 * Sends connectivity status broadcasts whenever the incoming intent carries extras. With an active
 * connected network it sends the network's extra info as a Tv Advisor Wi-Fi status and broadcasts
 * INTERNET_CONNECTED. With no connection, it sends "NO_CONNECTION" only when EXTRA_NO_CONNECTIVITY
 * is true.
 */
package application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import application.helpers.PmHelper;

public class NetworkStateReceiver extends BroadcastReceiver
{
	public static final String INTERNET_CONNECTED = "INTERNET_CONNECTED";

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();

		// Intents without extras are ignored entirely.
		if(extras != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			if (activeNetwork != null && activeNetwork.isConnected()) {
				PmHelper.SendBroadcast("TvAdvisorWifiStatusNotification", activeNetwork.getExtraInfo(), "TvAdvisorWifiStatusAction", context);
				Intent sintent;
				sintent = new Intent();
				sintent.setAction(INTERNET_CONNECTED);
				sintent.putExtra("InternetState", "Connected");
				context.sendBroadcast(sintent);
			} else {
				// A lost connection without EXTRA_NO_CONNECTIVITY set produces no broadcast at
				// all.
				if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
						false)) {
					// Notify Tv Advisor that there is no connection
					PmHelper.SendBroadcast("TvAdvisorWifiStatusNotification", "NO_CONNECTION", "TvAdvisorWifiStatusAction", context);
				}
			}
		}

	}

}
