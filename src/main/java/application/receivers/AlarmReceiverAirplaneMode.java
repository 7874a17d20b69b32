/*
 * Turns airplane mode off when it receives a broadcast, except the initial sticky one. It writes
 * "0" to the global AIRPLANE_MODE_ON setting, then broadcasts ACTION_AIRPLANE_MODE_CHANGED with
 * state false.
 */
package application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class AlarmReceiverAirplaneMode extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent)
	{
        if (!isInitialStickyBroadcast()) {

            try
            {
            	// Settings.Global exists from API 17, so older versions do nothing. Any exception
            	// from the write or broadcast is swallowed.
            	if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            	{
            		Settings.Global.putString(context.getContentResolver(),
            				Settings.Global.AIRPLANE_MODE_ON, "0"); 
	            	Intent airplaneIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	    			airplaneIntent.putExtra("state", false);  
	    			context.sendBroadcast(airplaneIntent);	   
            	}
            }catch (Exception e)
            {
            }
        }
	}
}
