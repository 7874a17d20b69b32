package application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import application.helpers.HandleMessages;
import application.helpers.PmHelper;

public class AlarmWakeUpReceiver  extends BroadcastReceiver
{
	/**
	 * Forwards the alarm to the service as a broadcast; it does no work itself.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Send broadcast to the PM service about the battery overheat wake-up
		PmHelper.SendBroadcast("PmServiceMsg", HandleMessages.TAG_BATTERY_OVERHEAT_WAKE, "MAIN_ACTIVITY_NOTIFICATION", context.getApplicationContext());
	}

}
