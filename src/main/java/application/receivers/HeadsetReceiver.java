/*
 * Raises the earphone alarm when a headset is unplugged. For that, LockEarphonesPref must be on
 * and a plug-in must have been seen earlier by this same receiver instance. The PDec mode also has
 * to be show or protection, and no media may be playing. headsetConnected ties the plug and unplug
 * events together.
 */
package application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.AlarmActivity;
import application.productmedev.MainActivity;
import application.productmedev.MyApplication;

public class HeadsetReceiver extends BroadcastReceiver 
{
	MainActivity ma = null;
	public HeadsetReceiver(MainActivity ma)
	{
		this.ma = ma;
	}

	/**
	 * Per-instance state; a new receiver starts false, so an unplug with no plug-in seen first
	 * never alarms.
	 */
	private boolean headsetConnected = false;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) 
		{
			int state = intent.getIntExtra("state", -1);
			
			switch (state) 
			{
			// For ACTION_HEADSET_PLUG, state 0 means unplugged and 1 means plugged; a missing
			// extra gives -1, which falls to default and is ignored.
			case 0:  
				if(headsetConnected)
				{
					if(Prefs.getBoolean("LockEarphonesPref", false))
					{
						if(PDec.Mode.isShow() || PDec.Mode.isProtection())
		           		{
		            		if (MyApplication.mPlayer == null || (MyApplication.mPlayer != null && !MyApplication.mPlayer.isPlaying()))
		            		{
		            			// Cleared before alarming, so each plug/unplug cycle raises at
		            			// most one alarm.
		            			headsetConnected = false;
		            			Prefs.setPref("Alarming", true);
		            			Prefs.setPref("HeadsetAlarming", true);
		            			Intent alarmIntent = new Intent(context, AlarmActivity.class);
		            			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            			context.startActivity(alarmIntent);
		            		}
		           		}
					}
				}
				break;
			case 1:  
				if(Prefs.getBoolean("LockEarphonesPref", false))
				{
					if (MyApplication.mPlayer == null || (MyApplication.mPlayer != null && !MyApplication.mPlayer.isPlaying())) {
						// Armed only when no media is playing at plug-in time.
						headsetConnected = true;
					}

					// If media is already playing at plug-in, the receiver unregisters itself from
					// MainActivity and clears the field, so no further headset events arrive.
					if (MyApplication.mPlayer != null && MyApplication.mPlayer.isPlaying()) {
						if (ma.headsetReceiver != null) {
							ma.unregisterReceiver(ma.headsetReceiver);
							ma.headsetReceiver = null;
							try {
								if (ma.headsetReceiver != null) {
									ma.unregisterReceiver(ma.headsetReceiver);
									ma.headsetReceiver = null;
								}
							} catch (IllegalArgumentException e) {
								ma.headsetReceiver = null;
							}
						}
					}
				}
				break;
			default:
			}
		}
		
	}


}
