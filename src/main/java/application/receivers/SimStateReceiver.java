/*
 * Raises the SIM alarm when the SIM serial number reads null or empty. Three conditions must hold:
 * LockSimCardPref is on in default shared preferences, no MyApplication.mPlayer is playing, and
 * PDec.LOGED_IN is set in Prefs. The initial sticky broadcast is skipped.
 */
package application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.AlarmActivity;
import application.productmedev.MyApplication;

public class SimStateReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		if (!isInitialStickyBroadcast()) {			
			try
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String simSerialNumber = telephonyManager.getSimSerialNumber();
				
				// Null and empty are both taken to mean no SIM serial is readable.
				if ((simSerialNumber == null) || (simSerialNumber.equals(""))) 
				{
					if(prefs.getBoolean("LockSimCardPref", false))
					{
						if (MyApplication.mPlayer == null || (MyApplication.mPlayer != null && !MyApplication.mPlayer.isPlaying()))
			            {
							boolean loged_in = Prefs.getBoolean(PDec.LOGED_IN,false);
							if(loged_in)
							{
								// Both flags are set before AlarmActivity starts, and NEW_TASK is
								// required because this is a receiver context.
								Prefs.setPref("Alarming",true);
								Prefs.setPref("SimCardAlarming",true);
								Intent alarmIntent = new Intent(context, AlarmActivity.class);
								alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(alarmIntent);
							}
			            }
					}
				}
			}catch(Exception ex)
			{
	        }
		}
	}
}
