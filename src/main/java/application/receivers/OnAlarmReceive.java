/*
 * Relaunches StartUpActivity in a fresh task when the alarm fires; CLEAR_TASK takes effect only
 * together with NEW_TASK.
 */
package application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import application.productmedev.StartUpActivity;

public class OnAlarmReceive extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Intent i = new Intent(context, StartUpActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(i);
	}

}
