/*
 * Background service that loops over the "Sound" entries of the current media list and obeys play,
 * stop and pause commands sent as app broadcasts. init runs off the main thread: it registers the
 * receiver, creates one MediaPlayer, loads and sorts the song list, and starts the first track.
 * onPrepared starts each prepared track, and onCompletion moves to the next one, wrapping back to
 * the first. Each command runs in its own background task and records in preferences whether music
 * should be playing. If the service is destroyed while logged in, in Show mode and with songs
 * loaded, it schedules its own restart.
 */
package application.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import application.classlib.Media;
import application.classlib.MediaXml;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;

import java.util.ArrayList;
import java.util.Collections;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	/**
	 * Action MyReceiver listens for. The command itself travels in the MY_ACTION extra as PLAY,
	 * STOP or PAUSE.
	 */
	public static final String MY_NOTIFICATION = "MUSIC_SERVICE_NOTIFICATION";
	private MediaPlayer player;
	private ArrayList<Media> songs;
	/**
	 * Index into songs of the current track. playSong reads it, so it must stay below songs.size()
	 * whenever songs is not empty.
	 */
	private int songPosn;
	MyReceiver myReceiver;
	
	public static final String MY_ACTION = "MusicAction";
	public static final String PLAY = "PLAY";
	public static final String STOP = "STOP";
	public static final String PAUSE = "PAUSE";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		
		init();

	}

	private void init() {
		new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... voids) {

				// Prevents a second registration; onDestroy unregisters the receiver and clears
				// this field.
				if(myReceiver == null){
					myReceiver = new MyReceiver();
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(MY_NOTIFICATION);
					// Only the app's own broadcasts reach it
					ProductMeService.registerAppReceiver(MusicService.this, myReceiver, intentFilter);
				}
				
				songPosn = 0;
				player = new MediaPlayer();

				initMusicPlayer();

				SetSongList();

				// With no songs nothing plays, and the HAS_2_START_MUSIC flag keeps its previous
				// value.
				if (songs.size() > 0) {
					setSong(0);
					playSong();
					Prefs.setPref(PDec.HAS_2_START_MUSIC, true);
				}
				
				return null;
			}

			protected void onPostExecute(Void result) {
			}

		}.execute();

		
	}

	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String broadcastMessage = intent.getStringExtra(MusicService.MY_ACTION);
			
			if(broadcastMessage != null){
				new AsyncTask<Void, Void, Void>() {

					protected Void doInBackground(Void... voids) {
						
						// PLAY reloads the list so edits to the media file take effect. It starts
						// again from the first track only when nothing is playing.
						if(broadcastMessage.equals(PLAY)){
							
							SetSongList();
							
							if (songs.size() > 0 && !player.isPlaying()) {
								setSong(0);
								playSong();
								Prefs.setPref(PDec.HAS_2_START_MUSIC, true);
							}
							
						} else if(broadcastMessage.equals(STOP)){
							if (player.isPlaying()) {
								player.stop();
							}
							
							// STOP and PAUSE both clear the flag, even when nothing was playing.
							// After stop, playSong's reset lets a later PLAY start again.
							Prefs.setPref(PDec.HAS_2_START_MUSIC, false);
							
						} else if(broadcastMessage.equals(PAUSE)){
							if (player.isPlaying()) {
								pausePlayer();
							}
							
							Prefs.setPref(PDec.HAS_2_START_MUSIC, false);
						}

						
						return null;
					}

					protected void onPostExecute(Void result) {
					}

				}.execute();
			}
		}

	}

	public MusicService() {
	}

	private void initMusicPlayer() {
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	private void SetSongList() {

		// A fresh list replaces the old one on every call, once it is filled and sorted. Without
		// a list file it is empty, and an exception leaves whatever was added so far.
		ArrayList<Media> newSongs = new ArrayList<Media>();
		try {

			String flName = Prefs.getString(PDec.CURRENT_MEDIA_PATH, "Content_");

			// For a stored prefix P, the list file looked for is PFiles.txt.
			if (PmHelper.FileExist(flName + "Files.txt", getApplicationContext())) {
				MediaXml mediaXml = MediaXml.ReadXml(getApplicationContext(), flName);

				if (mediaXml != null && mediaXml._Files != null && mediaXml._Files.size() > 0) {
					for (Media s : mediaXml._Files) {
						if (s._Type.equals("Sound")) {
							newSongs.add(s);
						}
					}

					// sort by number
					Collections.sort(newSongs, (a, b) -> a.no().compareTo(b.no()));

				}
			}
		} catch (Exception ex) {

		} finally {
			songs = newSongs;
		}
	}

	private void playSong() {

		// reset returns the player to idle from whatever state the previous track left it in,
		// which setDataSource needs.
		player.reset();

		if (songs.size() > 0) {
			try {
				// Each track is a file in the app's private files directory, found by the Media's
				// _Name.
				Uri trackUri = Uri.parse(getBaseContext().getFileStreamPath(songs.get(songPosn)._Name).getAbsolutePath());
				player.setDataSource(getApplicationContext(), trackUri);

				// Preparation runs asynchronously, and onPrepared starts playback once it
				// finishes.
				player.prepareAsync();
			} catch (Exception e) {
				Log.e("MUSIC SERVICE", "Error setting data source", e);
			}
		}
	}

	private void setSong(int songIndex) {
		songPosn = songIndex;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion,
		// which moves on to the next track.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With three songs, positions 0 and 1 advance to 1 and 2. At position 2 the check fails
		// and playback wraps to 0.
		if (songPosn < songs.size() - 1) {
			setSong(songPosn + 1);
			playSong();
		} else {
			setSong(0);
			playSong();
		}
	}


	private void pausePlayer() {
		if (player.isPlaying()) {
			if (player != null) {
				player.pause();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(myReceiver != null){
			unregisterReceiver(myReceiver);
			myReceiver = null;
		}

		// Stops playback and frees the player and its wake lock; a new start makes a new player
		if (player != null) {
			player.release();
		}

		// A restart is scheduled only while the user is logged in, the mode is Show and the last
		// loaded list had songs.
		if (Prefs.getBoolean(PDec.LOGED_IN, false)) {
			boolean isShowMode = PmHelper.getMode().equals("Show");

			if (isShowMode && songs.size() > 0) {
				// restart the service
				Intent restartService = new Intent(getApplicationContext(), this.getClass());
				restartService.setPackage(getPackageName());
				// FLAG_ONE_SHOT lets this pending intent be used only once, so each destruction
				// arms a single restart.
				PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);

				// restart after 100 ms
				AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				// ELAPSED_REALTIME does not wake a sleeping device; the alarm then fires once the
				// device wakes.
				alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100,
						restartServicePI);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}



}
