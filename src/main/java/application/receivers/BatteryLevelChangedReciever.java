/*
 * Reads the level and scale extras, each defaulting to 0, from each battery broadcast except the
 * initial sticky one.
 */
package application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryLevelChangedReciever extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		if (!isInitialStickyBroadcast()) {
			
			intent.getIntExtra("level", 0);
			intent.getIntExtra("scale", 0);
		}
	}

}
