/*
 * Full-screen alarm screen that shows over the lock screen, loops an alarm sound at full volume
 * and unlocks only with the user's password. onCreate builds the views and a touch listener that
 * opens the password panel either after a held press or after a four-corner tap pattern, as chosen
 * by the UNLOCK_MODE pref. onStart prepares the shared player and the alarm image. onResume starts
 * timers that broadcast close-system-dialogs and stops the lock controller, and onPause starts it
 * again. Unlock compares the entry with the decrypted stored password and, on a match, clears the
 * alarm state and returns to MainActivity.
 */
package application.productmedev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.classlib.Media;
import application.classlib.MediaXml;
import application.helpers.EncryptionUtility;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.services.ProductMeService;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmActivity extends Activity {
	ImageView alarmImage;
	TimerTask task;
	AudioManager audioManager;
	MediaPlayer mediaPlayer;
	TimerTask soundtask;
	Handler longPressedhandler;
	EditText unlockpassbox;
	Button unlockbtn;
	Button CancelUnlockBtn;
	DevicePolicyManager deviceManger;
	ComponentName compName;
	LinearLayout unlocklayout;
	static final long INTERVAL = 100; // 0.1 sec.
	Runnable longPressed;
	private Timer myTimer;
	/**
	 * Milliseconds the screen must stay pressed before the unlock panel appears; ACTION_UP removes
	 * the pending post.
	 */
	int LONG_PRESS_TIME = 3000;
	RelativeLayout thisLayout;
	public int Measuredwidth;
	public int Measuredheight;
	/**
	 * Corner taps recorded by unlockPattern: 0 for upper-left, 1 for upper-right, 2 for upper-left
	 * again.
	 */
	public ArrayList unlockPatternCornersList;

	/**
	 * Time of the last accepted corner tap; each following tap must come within 3000 ms of it.
	 */
	public long lastCornerClickedTimestamp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The strip window size, when provided, is applied first, and requestWindowFeature has to
		// run before setContentView.
		WindowManager.LayoutParams windowSize = PmHelper
				.getWindowSizeForStrip(this);
		if (windowSize != null)
			this.getWindow().setAttributes(windowSize);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_alarm);

		unlockPatternCornersList = new ArrayList();

		thisLayout = (RelativeLayout) findViewById(R.id.this_layout);
		thisLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The mode is read on every event, with FIVE_SEC as the default. In FIVE_SEC mode
				// a press posts the long-press action and the release cancels it, so only a
				// 3-second hold fires it. In FOUR_CORNERS mode the tap is judged on release.
				// Returning true consumes the down event, which Android needs before it delivers
				// the later up.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					if (Prefs.getString(PDec.UNLOCK_MODE,
							"FIVE_SEC").equals("FIVE_SEC")) {
						longPressedhandler.postDelayed(longPressed,
								LONG_PRESS_TIME);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (Prefs.getString(PDec.UNLOCK_MODE,
							"FIVE_SEC").equals("FOUR_CORNERS")) {
						unlockPattern(event, Measuredwidth, Measuredheight,
								unlockPatternCornersList);
					}
					longPressedhandler.removeCallbacks(longPressed);
					break;
				default:
					break;
				}

				return true;
			}
		});
		alarmImage = (ImageView) findViewById(R.id.AlarmImage);
		alarmImage.setFocusableInTouchMode(true);

		unlockpassbox = (EditText) findViewById(R.id.AlarmPassBox);
		unlocklayout = (LinearLayout) findViewById(R.id.UnlockAlarmLayout);
		unlockbtn = (Button) findViewById(R.id.UnlockAlarmBtn);

		unlockbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Unlock();
			}
		});
		CancelUnlockBtn = (Button) findViewById(R.id.closeUnlockBtn);
		CancelUnlockBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HideUnlock();
			}
		});

		alarmImage.setImageResource(R.drawable.alarm_icon);
		// Lets the alarm show over the lock screen, wakes the display and keeps it on.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Volume and routing changes in setSound and Unlock go through this manager.
		audioManager = (AudioManager) getApplicationContext().getSystemService(
				Context.AUDIO_SERVICE);
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.versionText)).setText(versionName);
	}

	/**
	 * Tap regions are the top 10% of the height and the left or right 10% of the width. For
	 * example, a width of 1080 means x<108 or x>972. The accepted sequence is UL, UR, UL, UR, each
	 * within 3000 ms of the previous tap, and the final UR shows the unlock panel. Any other tap
	 * clears the list, except a UL tap on an empty or one-entry list, which starts it again at
	 * [0].
	 */
	public void unlockPattern(MotionEvent e, int Measuredwidth,
			int Measuredheight, ArrayList unlockPatternCornersList) {
		try {
			
			if (((double) e.getX() < Measuredwidth * 0.1)&&((double) e.getY()< Measuredheight* 0.1)) {
				if (unlockPatternCornersList.isEmpty()) {
					unlockPatternCornersList.clear();
					unlockPatternCornersList.add(0);
					lastCornerClickedTimestamp = PmHelper
							.GetTimeInMillisNowLong();
				} else if (unlockPatternCornersList.size() > 1) {
					if (unlockPatternCornersList.size() == 2
							&& ((int) unlockPatternCornersList.get(0) == 0)
							&& (((int) unlockPatternCornersList.get(1) == 1))
							&& ((PmHelper.GetTimeInMillisNowLong()
									- lastCornerClickedTimestamp < 3000))) {
						unlockPatternCornersList.add(2);
						lastCornerClickedTimestamp = PmHelper
								.GetTimeInMillisNowLong();
					} else {
						unlockPatternCornersList.clear();
					}
				} else {
					unlockPatternCornersList.clear();
					unlockPatternCornersList.add(0);
					lastCornerClickedTimestamp = PmHelper
							.GetTimeInMillisNowLong();
				}
			} else if (((double) e.getX() > Measuredwidth - Measuredwidth * 0.1)&&((double) e.getY()< Measuredheight* 0.1)) {
				if (unlockPatternCornersList.size() == 1) {
					if (unlockPatternCornersList.size() == 1
							&& (int) unlockPatternCornersList.get(0) == 0
							&& ((PmHelper.GetTimeInMillisNowLong()
									- lastCornerClickedTimestamp < 3000))) {
						unlockPatternCornersList.add(1);
						lastCornerClickedTimestamp = PmHelper
								.GetTimeInMillisNowLong();
					} else {
						unlockPatternCornersList.clear();
					}
				} else if (unlockPatternCornersList.size() > 2) {
					if (unlockPatternCornersList.size() == 3
							&& ((int) unlockPatternCornersList.get(0) == 0)
							&& (((int) unlockPatternCornersList.get(1) == 1))
							&& ((int) unlockPatternCornersList.get(2) == 2)
							&& ((PmHelper.GetTimeInMillisNowLong()
									- lastCornerClickedTimestamp < 3000))) {
						unlocklayout.setVisibility(View.VISIBLE);
						unlockPatternCornersList.clear();
					} else {
						unlockPatternCornersList.clear();
					}
				} else {
					unlockPatternCornersList.clear();
				}
			} else {
				unlockPatternCornersList.clear();
			}

		} catch (Exception j) {
			j.printStackTrace();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		MeasureDimensions();
		try {
			// The shared player is created if absent, recreated if it exists but is idle, and left
			// alone while it is playing, so returning to the activity never restarts the sound. It
			// loops on the music stream.
			if (MyApplication.mPlayer == null) {
				MyApplication.mPlayer = MediaPlayer.create(
						getApplicationContext(), R.raw.alarm);
				MyApplication.mPlayer
						.setAudioStreamType(AudioManager.STREAM_MUSIC);
				MyApplication.mPlayer.setLooping(true);
			} else if (MyApplication.mPlayer != null
					&& !MyApplication.mPlayer.isPlaying()) {
				MyApplication.mPlayer.reset();
				MyApplication.mPlayer = MediaPlayer.create(
						getApplicationContext(), R.raw.alarm);
				MyApplication.mPlayer
						.setAudioStreamType(AudioManager.STREAM_MUSIC);
				MyApplication.mPlayer.setLooping(true);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		playAlarm();

		longPressedhandler = new Handler();
		// Shows the panel and starts a 25000 ms timer. Its immediate first run is skipped through
		// timerfirst, so the panel hides 25 s later unless HideUnlock cancels the timer first.
		longPressed = new Runnable() {
			public void run() {
				unlocklayout.setVisibility(View.VISIBLE);
				myTimer = new Timer();
				myTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (!timerfirst) {
							TimerMethod();
						}
						timerfirst = false;
					}

				}, 0, 25000);
			}
		};
		MediaXml mediaXml;
		// Each media entry of type Alarm replaces the icon with the bitmap decoded from the app's
		// files directory. When there are several, the last one wins.
		if (PmHelper.FileExist("Content_Files.txt", getApplicationContext())) {
			mediaXml = MediaXml.ReadXml(
					AlarmActivity.this.getApplicationContext(), "Content_");
			Bitmap bitmap = null;
			if (mediaXml != null) {
				if (mediaXml._Files != null && mediaXml._Files.size() > 0) {
					for (Media media : mediaXml._Files) {
						if (media._Type.equals("Alarm")) {
							File imgFile = new File(AlarmActivity.this
									.getBaseContext().getFileStreamPath(
											media._Name).getAbsolutePath());
							bitmap = BitmapFactory.decodeFile(imgFile
									.getAbsolutePath());
							alarmImage.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MeasureDimensions();
	}
	
	/**
	 * Both values are zeroed and then read from the default display, with getSize from API 13 and
	 * getWidth/getHeight before it. onStart and configuration changes call this, so the corner
	 * regions follow rotation.
	 */
	public void MeasureDimensions() {
		Display display;
		Measuredheight = 0;
		Measuredwidth = 0;
		Point size = new Point();
		WindowManager w = getWindowManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display = w.getDefaultDisplay();
			display.getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		} else {
			display = w.getDefaultDisplay();
			Measuredwidth = display.getWidth();
			Measuredheight = display.getHeight();
		}
	}

	/**
	 * True until the long-press timer's first run; HideUnlock resets it for the next timer.
	 */
	boolean timerfirst = true;

	/**
	 * Timer callbacks run off the UI thread, so the view change is posted through runOnUiThread.
	 */
	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}

	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			HideUnlock();
		}
	};

	private void HideUnlock() {
		unlocklayout.setVisibility(View.INVISIBLE);
		timerfirst = true;
		// the timer only exists once the long-press path has shown the unlock layout
		if (myTimer != null)
			myTimer.cancel();
	}

	/**
	 * setSound runs first, so playback starts at maximum volume through the speaker; start is
	 * skipped if the sound is already playing.
	 */
	public void playAlarm() {
		try {
			setSound();

			if (!MyApplication.mPlayer.isPlaying()) {
				MyApplication.mPlayer.start();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	boolean locked = true;

	private void Unlock() {
		String password = null;
		try {
			password = EncryptionUtility.decrypt(
					MyApplication.getPmUser()._Password, EncryptionUtility.key);
		} catch (Exception ex) {
		};
		// The input is trimmed before comparing. If decryption throws, no entry matches.
		if (unlockpassbox.getText().toString().trim().equals(password)) {
			((MyApplication) getApplication()).setLock(false);
			// On a match this stops the sound and cancels both broadcast timers. It then clears
			// the alarming flags, undoes setSound's in-call mode, stops the lock controller and
			// brings MainActivity to the front with UnlockingAlarm set.
			MyApplication.stopAlarmSound();
			
			if (task != null)
				task.cancel();

			if (soundtask != null)
				soundtask.cancel();
			// Flags are written by string key; onResume sets Alarming back to true.
			Prefs.setPref("Alarming", false);
			Prefs.setPref("ChargerAlarming", false);
			Prefs.setPref("HeadsetAlarming", false);
			Prefs.setPref("SimCardAlarming", false);
			Prefs.setPref("Mode", "Unlocked");
			audioManager.setMode(AudioManager.MODE_NORMAL);
			ProductMeService.lockDeviceController
					.stopLock();
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("UnlockingAlarm", true);
			AlarmActivity.this.startActivity(i);
		} else {
			unlockpassbox.setText("");
			WrongPasswordAlert();
		}
	}

	/**
	 * The dialog is moved to the top of the screen by changing its window attributes after show.
	 */
	public void WrongPasswordAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this);
		builder.setCancelable(true);
		builder.setMessage("Wrong Password. Try again.");
		builder.setTitle("Info");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		WindowManager.LayoutParams wmlp = alertDialog.getWindow()
				.getAttributes();
		wmlp.gravity = Gravity.TOP;
		wmlp.y = 1; // y position
		wmlp.verticalMargin = 0;
		alertDialog.getWindow().setAttributes(wmlp);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, and the volume keys reapply full volume instead of changing it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			setSound();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			setSound();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alarm, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Broadcasts close-system-dialogs every 100 ms, and a second task every 2000 ms. Both are
		// cancelled in Unlock, and the previous resume's pair here.
		if (task != null)
			task.cancel();
		if (soundtask != null)
			soundtask.cancel();
		task = new TimerTask() {
			public void run() {
				Intent t = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
				AlarmActivity.this.sendBroadcast(t);
			}
		};

		new Timer().scheduleAtFixedRate(task, INTERVAL, INTERVAL);
		
		soundtask = new TimerTask() {
			public void run() {
				Intent t = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
				AlarmActivity.this.sendBroadcast(t);
			}
		};

		new Timer().scheduleAtFixedRate(soundtask, 2000, 2000);
		
		// The lock controller is stopped while this activity is in front; onPause starts it again.
		ProductMeService.lockDeviceController
				.stopLock();
		Prefs.setPref("Alarming", true);
		setSound();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		final AlarmActivity alarm = this;
		// startLock runs on a background thread through AsyncTask and receives this activity and
		// null.
		AsyncTask<Void, Void, Void> lockTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ProductMeService.lockDeviceController
						.startLock(alarm, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
			}
		};
		lockTask.execute();
	}

	/**
	 * Switches to in-call mode with normal ringer and speakerphone, and sets the music stream to
	 * its maximum. playAlarm, onResume and both volume keys call it.
	 */
	private void setSound() {
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		audioManager.setSpeakerphoneOn(true);
	}
	
	@Override
    protected void onDestroy() {
        // Nothing is released here: the player lives in MyApplication.mPlayer and is stopped
        // through stopAlarmSound in Unlock.
        super.onDestroy();
        
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        
    }
}
