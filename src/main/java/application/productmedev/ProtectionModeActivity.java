/*
 * Shows a full-screen protection screen while the device is in protection mode, and lets the owner
 * leave it with the stored password. Holding a press on the layout for 3 seconds reveals the
 * password panel, and a Timer hides the panel again about 25 seconds later. A correct password
 * stops the device lock through the service's lockDeviceController and returns to MainActivity. On
 * resume the code marks Mode as Protection, stops the lock and shows a sleep overlay if the
 * SLEEPING preference is set; on pause it starts the lock again on a background thread. The Back,
 * volume and power keys are swallowed here.
 */
package application.productmedev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.helpers.EncryptionUtility;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.services.ProductMeService;

import java.util.Timer;
import java.util.TimerTask;

public class ProtectionModeActivity extends Activity implements View.OnTouchListener{

	/**
	 * Created by each long press in the onStart runnable and cancelled by HideUnlock.
	 */
	private Timer myTimer;
	TimerTask task;
	
	public Boolean Security;
	public Boolean ChargerAlarmOn;
	public Boolean HeadphonesAlarmOn;
	public Boolean KeepSettings;
	public Boolean FromButler;
	public Boolean PreviousMode;
	
	Button CancelUnlockBtn;
	EditText ProtectionPassBox;
	Runnable longPressed;
	Handler longPressedhandler;
	/**
	 * Delay in milliseconds between ACTION_DOWN on the root layout and showing the unlock panel;
	 * lifting the finger earlier cancels it.
	 */
	int LONG_PRESS_TIME = 3000; // 3 seconds
	RelativeLayout sleep_layout;
	ImageButton WakeBtn;
	PowerManager.WakeLock wakeUp;
	
    public long elapsed = 0;
    static final long INTERVAL = 1000;
	/**
	 * True until the repeating task's first run, which fires at once with delay 0 and must not
	 * hide the panel. HideUnlock sets it back to true for the next long press.
	 */
	Boolean timerfirst = true;
	
	LinearLayout UnlockProtectionLayout;
	RelativeLayout thisLayout;
	Button UnlockProtectionBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // PmHelper supplies the window size for the strip; when it returns null, the default
        // window attributes are kept.
        WindowManager.LayoutParams layoutParams = PmHelper.getWindowSizeForStrip(this);
        if(layoutParams != null) {
            getWindow().setAttributes(layoutParams);
        }

		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
	        WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		setContentView(R.layout.activity_protection_mode);
		
		sleep_layout = (RelativeLayout) findViewById(R.id.SleepLayout);
		WakeBtn = (ImageButton) findViewById(R.id.WakeUpBtn);
		WakeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WakeUpClick();
			}
		});
		ProtectionPassBox = (EditText) findViewById(R.id.ProtectionPassBox);
		UnlockProtectionLayout = (LinearLayout) findViewById(R.id.UnlockProtectionLayout);
		UnlockProtectionBtn = (Button) findViewById(R.id.UnlockProtectionBtn);
		UnlockProtectionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Unlock();
			}
		});		
		
		CancelUnlockBtn = (Button) findViewById(R.id.closeUnlockBtn);
		CancelUnlockBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HideUnlock();
			}
		});
		
		thisLayout = (RelativeLayout) findViewById(R.id.this_layout);
		thisLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    // Masking drops the pointer index bits so the cases see the plain action.
			    // Returning true claims the gesture, so ACTION_UP also arrives here and can cancel
			    // the pending runnable. The handler is created in onStart, which runs before the
			    // layout can be touched.
			    switch (event.getAction() & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN:
		            longPressedhandler.postDelayed(longPressed, LONG_PRESS_TIME);
		            break;
		        case MotionEvent.ACTION_UP:
		            longPressedhandler.removeCallbacks(longPressed);
		            break;
		        }
			    return true;
			}
		});
		
		ImageView image = (ImageView) findViewById(R.id.ProtectionModeImage);		
		// Stays empty if the package lookup fails, so the version text shows blank.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView version = (TextView) findViewById(R.id.versionText);
		version.setText(versionName);
	}
	
	/**
	 * Only shows the sleep overlay; in this class it is hidden again only by WakeUp.
	 */
	public void Go2Sleep() {
		SharedPreferences sfs = PreferenceManager.getDefaultSharedPreferences(this);
		if (sfs.getBoolean(PDec.SLEEPING, false)) {
			sleep_layout.setVisibility(View.VISIBLE);
		}
	}
	
	public void WakeUpClick() {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setMessage("Wake up this device ?");
		alertDialogBuilder.setTitle("Wake Up");
    	alertDialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears the battery-limit sleep flag before WakeUp runs.
						Prefs.setPref(PDec.SLEEP_FROM_BATTERY_LIMIT, false);
						WakeUp();
					}
				});
    	alertDialogBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
		// Adjusts the dialog after show() so it sits at the top edge: gravity TOP, y = 1 and no
		// vertical margin.
		WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		lp.y = 1; lp.verticalMargin = 0;
		alert.getWindow().setAttributes(lp);
	}
	
	public void WakeUp() {
		sleep_layout.setVisibility(View.GONE);
		PowerManager m_pMgr = (PowerManager) this.getApplicationContext().getSystemService( Context.POWER_SERVICE);
		// FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
		// onDestroy releases it if it is still held.
		wakeUp = m_pMgr.newWakeLock(
		PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,      "WAKEUP");
		if(wakeUp != null){
			if(!wakeUp.isHeld()){
				wakeUp.acquire();
			}
		}
		Prefs.setPref(PDec.SLEEPING, false);	
		
		// Restores the charger, earphones and SIM lock settings from their Old* copies; each
		// defaults to false when no copy was saved.
		boolean OldLockChargerPref = Prefs.getBoolean("OldLockChargerPref", false);
	  	Prefs.setPref("LockChargerPref", OldLockChargerPref);
	  	boolean OldLockEarphonesPref = Prefs.getBoolean("OldLockEarphonesPref", false);
	  	Prefs.setPref("LockEarphonesPref", OldLockEarphonesPref);
	  	boolean OldLockSimCardPref = Prefs.getBoolean("OldLockSimCardPref", false);
	  	Prefs.setPref("LockSimCardPref", OldLockSimCardPref);
	  	
	  	// RETURN_TIME is read as a decimal string of milliseconds with default "10000". The parse
	  	// sits outside the try, so the value must be a valid integer. Writing the system screen
	  	// timeout can fail, for example without permission to modify system settings, and such
	  	// failures are ignored.
	  	Integer time_off = Integer.valueOf(Prefs.getString(PDec.RETURN_TIME, "10000"));
	  	try {
			android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, time_off);
		} catch (Exception e) {}
	  	
		// The activity is started from the application context, so FLAG_ACTIVITY_NEW_TASK is
		// required. CLEAR_TOP removes any activities above an existing StartUpActivity.
		Intent controlIntent = new Intent(getApplicationContext(), StartUpActivity.class);
		controlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		controlIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		controlIntent.putExtra("StartFromBoot", true);
    	getApplicationContext().startActivity(controlIntent);
	}
	
	@Override
	protected void onStart() {
		  super.onStart();
		  
		  longPressedhandler = new Handler();
			// Runs on the main thread 3 seconds after a press. The timer fires at 0 ms and then
			// every 25000 ms: the first run only clears timerfirst, and the second calls
			// TimerMethod to hide the panel. Example: press at t=0, the panel shows at 3 s and
			// hides near 28 s unless it was unlocked or closed first.
			longPressed = new Runnable(){
				public void run(){
					UnlockProtectionLayout.setVisibility(View.VISIBLE);
					elapsed = 0;
					myTimer = new Timer();
					myTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if(!timerfirst){
								TimerMethod();
							}
							timerfirst = false;
						}
					}, 0, 25000);
				}
			};
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.protection_mode, menu);
		return true;
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back and both volume keys are consumed before default handling; all other keys go to
	    // super.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    { 	    	
	    	return true;
	    }
	    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
	    	return true;
	    }
	    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
	    	return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{	
	    // Power key events are consumed, and ACTION_CLOSE_SYSTEM_DIALOGS is broadcast to dismiss
	    // open system dialogs.
	    if (event.getKeyCode() == KeyEvent.KEYCODE_POWER)
	    {
	        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	        sendBroadcast(closeDialog);	       
	        return true;
	    } else
	        return super.dispatchKeyEvent(event);
	}

	/**
	 * Posted through runOnUiThread because the timer calls it on the Timer's own thread, while
	 * HideUnlock changes views.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			HideUnlock();
		}
	};
	
	private void TimerMethod()
	{
		runOnUiThread(Timer_Tick);
	}
	
	/**
	 * Cancelling the timer stops further runs. Resetting timerfirst makes the next long press's
	 * timer skip its immediate first run again.
	 */
	private void HideUnlock() {
		UnlockProtectionLayout.setVisibility(View.INVISIBLE);
		timerfirst = true;
		myTimer.cancel();
	}
	
	private void Unlock(){
		String decrypted_password = null;
		try {
			// If decryption throws, decrypted_password stays null and equals() is false for every
			// input, so no password is accepted.
			decrypted_password = EncryptionUtility.decrypt(MyApplication.getPmUser()._Password, EncryptionUtility.key);
		} catch (Exception t) { } 
		
		// Input is trimmed before the comparison, so surrounding spaces are ignored; the box is
		// cleared in both branches.
		if(ProtectionPassBox.getText().toString().trim().equals(decrypted_password) ){
			ProtectionPassBox.setText("");
			if (task != null)
				task.cancel();
			GoToMain();
		}
		else{
			ProtectionPassBox.setText("");
			WrongPasswordAlert();
		}

	}
		
	private void GoToMain(){
		// Stops the device lock and marks the state as not alarming and Unlocked before
		// MainActivity is shown.
		ProductMeService.lockDeviceController.stopLock();
		Prefs.setPref("Alarming", false);
		Prefs.setPref("Mode", "Unlocked");
		
		Intent myintent = new Intent(getApplicationContext(), MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of creating
        // another on top.
        myintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		startActivity(myintent);		 
	}
	
    public void WrongPasswordAlert(){
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
    	alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setMessage("Wrong Password. Try again.");
		alertDialogBuilder.setTitle("Info");
    	alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
		WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		lp.y = 1; lp.verticalMargin = 0;
		alert.getWindow().setAttributes(lp);
	}
	
    @Override
  	protected void onDestroy() 
    {       	
    	super.onDestroy();
    	if (wakeUp != null && wakeUp.isHeld())
    		wakeUp.release();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	final ProtectionModeActivity activity = this;
    	// startLock runs on an AsyncTask background thread with this activity and a null second
    	// argument. onResume stops the lock again, so the lock is active only while this screen is
    	// out of the foreground.
    	new AsyncTask<Void, Void, Void>() {
    		@Override protected void onPostExecute(Void param) {}
    		@Override protected Void doInBackground(Void... params) {
    			ProductMeService.lockDeviceController.startLock(activity, null);
    			return null;
    		}
    	}.execute();
    }

    @Override
    protected void onResume() {
    	super.onResume();    	
    	Prefs.setPref("Alarming", false);
    	Prefs.setPref("Mode", "Protection");
    	// Refreshes the packages to block, switches Wi-Fi on if it is off, then stops the lock
    	// while this screen is visible.
    	ProductMeService.lockDeviceController.updatePackageNames2Block();
	    final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
	    if (!wifiManager.isWifiEnabled())  wifiManager.setWifiEnabled(true);
	    ProductMeService.lockDeviceController.stopLock();
	    Go2Sleep();
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		elapsed = 0;
		return true;
	}
}
