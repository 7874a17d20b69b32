/*
 * Runs as a long-lived Android service that keeps the device in touch with a server. On creation
 * it takes a wake lock and goes foreground on Android 8+. A background setup task then registers
 * receivers, seeds the database with operation rows, handles GCM registration and starts the
 * polling loop. Polling runs through doWorkRunnable on a shared static Handler, and each status
 * reply returns through onIntervalStatusCompleted, whose two flags decide whether to start,
 * restart or keep the loop. Other loops relaunch a closed locked app every 2 s, poll Bluetooth for
 * a TV advisor every 5 s and fire a 2-minute alarm; on destroy the service tears these down and
 * schedules itself to start again.
 */
package application.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import application.classlib.Apps.TvAdvisor.BltMsg;
import application.classlib.Apps.TvAdvisor.TvAdvisor;
import application.classlib.Apps.TvAdvisor.TvAdvisorGroup;
import application.classlib.DatabaseHandler;
import application.classlib.DeviceStateLogPrefs;
import application.classlib.PmButlerOperation;
import application.controllers.LockDeviceController;
import application.helpers.AirplaneModeHelper;
import application.helpers.CecService;
import application.helpers.DeviceStateLogHelper;
import application.helpers.GPSTracker;
import application.helpers.GPSTrackerLollipop;
import application.helpers.GcmHelper;
import application.helpers.HandleMessages;
import application.helpers.LogsHelper;
import application.helpers.MyExceptionHandler;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.helpers.RxBus;
import application.helpers.Session;
import application.helpers.SyncWithServerHelper;
import application.listeners.myPhoneStateListener;
import application.productmedev.MyApplication;
import application.productmedev.R;
import application.productmedev.StartUpActivity;
import application.receivers.AlarmReceiverPmService;
import application.receivers.ChargerReceiver;
import application.receivers.SimStateReceiver;
import application.servicehandlers.IntervalDataAsync;
import application.servicehandlers.IntervalStatusAsync;
import application.servicehandlers.SendMessageToAllButlers;
import application.servicehandlers.UploadScreenshot;

import com.github.anrwatchdog.ANRWatchDog;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import networking.BluetoothCommandService;
import networking.ServerStatusResponse;
import networking.SynchronizeActionAsync;
import networking.UdpDiscovery;

import rx.Subscription;
import rx.functions.Action1;

public class ProductMeService extends Service {

    public static ServerStatusResponse bestServerAddress;
    /**
     * Filled by addOperations; initOperations walks it, so it must be set before initOperations
     * runs.
     */
    public static ArrayList<String> operations;
    /**
     * Groups operation tags under the keys 0 to 5; because the map is static, each service
     * creation puts every key again and replaces the earlier list.
     */
    public static HashMap<Integer, ArrayList<String>> opCodes = new HashMap<Integer, ArrayList<String>>();
    public static LockDeviceController lockDeviceController;
    /**
     * Set near the end of onCreate; static entry points such as userDeviceInitialized and the
     * receivers pass it on to helpers, and it is null before the first service finishes onCreate.
     */
    public static ProductMeService pmservice;
    public static SynchronizeActionAsync synchronizeActionAsync = null;
    /**
     * Last interval reported by the server in milliseconds; RestartAutoTimer copies it into
     * INTERVAL.
     */
    private long NEW_INTERVAL = 300000l;
    /**
     * Delay between polling rounds in milliseconds, 300000 (5 minutes) by default; the stored
     * DEVICE_SERVER_INTERVAL preference or a server reply can replace it.
     */
    private long INTERVAL = 300000l;
    /**
     * Period of the closed-app check: 2000 ms.
     */
    private long RESTART_CLOSED_APP_INTERVAL = 2000l;
    DatabaseHandler db;
    PowerManager.WakeLock wakeLock;
    private static Timer timer;
    private static TimerTask myTask;
    PushReceiver pushReceiver;
    ChargerReceiver chargerReceiver;
    ChargerAlarmReceiver chargerAlarmReceiver;
    SimStateReceiver simStateReceiver;
    Timer RestartClosedAppTimer;
    TimerTask RestartClosedAppTask;

    String regId;

    /**
     * With _intervalExecutedSecond, these track the first two status replies: the first sets
     * INTERVAL and starts the loop after a random delay, the second restarts it at the server
     * interval, and later replies restart it only when the interval changes.
     */
    boolean _intervalExecutedFirst = false;
    boolean _intervalExecutedSecond = false;
    public static BluetoothCommandService mCommandService = null;
    private Subscription subscription;
    /**
     * Channel used by the foreground notification on Android 8+.
     */
    private String ANDROID_CHANNEL_ID = "1";


    public static final String SCREENSHOT = "SCREENSHOT";
    public static final String MENU_SCREEN = "MENU_SCREEN";
    /**
     * With intervalDataSync, these hold the running status and data tasks; completion callbacks
     * set them back to null, and doWorkRunnable checks intervalDataSync so a second data sync does
     * not start while one is pending or running.
     */
    public static IntervalStatusAsync intervalStatusCheck;
    public static IntervalDataAsync intervalDataSync;
    /**
     * Triggers an immediate status check once the user's device is set up; does nothing if no
     * service instance has reached the end of onCreate.
     */
    public static void userDeviceInitialized() {
        if (pmservice != null) {
            pmservice.intervalStatus();
        }
    }

    public static UdpDiscovery udpDiscover;

    /**
     * Lists the 16 tracked operation tags and groups each into one opCodes key: 0 security on/off,
     * 1 protection, show and unlock, 2 sleep and wake, 3 store hours, 4 general commands, 5
     * preference edits.
     */
    public void addOperations() {
        operations = new ArrayList<>();
        operations.add(HandleMessages.TAG_DISABLE_SECURITY);
        operations.add(HandleMessages.TAG_ENABLE_SECURITY);
        operations.add(HandleMessages.TAG_MUTE_ALARM);
        operations.add(HandleMessages.TAG_PREVIOUS_MODE);
        operations.add(HandleMessages.TAG_PROTECTION_MODE_KEEP_SETTINGS);
        operations.add(HandleMessages.TAG_SHOW_MODE);
        operations.add(HandleMessages.TAG_SLEEP_KEEP_SETTINGS);
        operations.add(HandleMessages.TAG_SLEEP_SECURITY_OFF);
        operations.add(HandleMessages.TAG_SLEEP_SECURITY_ON);
        operations.add(HandleMessages.TAG_UNLOCK);
        operations.add(HandleMessages.TAG_UPDATE);
        operations.add(HandleMessages.TAG_UPDATE_AND_INSTALL);
        operations.add(HandleMessages.TAG_WAKE_UP);
        operations.add(HandleMessages.TAG_ENABLE_STORE_HOURS);
        operations.add(HandleMessages.TAG_DISABLE_STORE_HOURS);
        operations.add(HandleMessages.TAG_EDIT_PREFERENCE);


        ArrayList<String> disableEnableSecurity = new ArrayList<>();
        disableEnableSecurity.add(HandleMessages.TAG_DISABLE_SECURITY);
        disableEnableSecurity.add(HandleMessages.TAG_ENABLE_SECURITY);
        opCodes.put(0, disableEnableSecurity);

        ArrayList<String> protectionModeList = new ArrayList<>();
        protectionModeList.add(HandleMessages.TAG_PROTECTION_MODE_KEEP_SETTINGS);
        protectionModeList.add(HandleMessages.TAG_SHOW_MODE);
        protectionModeList.add(HandleMessages.TAG_UNLOCK);
        opCodes.put(1, protectionModeList);

        ArrayList<String> sleepModes = new ArrayList<>();
        sleepModes.add(HandleMessages.TAG_SLEEP_KEEP_SETTINGS);
        sleepModes.add(HandleMessages.TAG_SLEEP_SECURITY_OFF);
        sleepModes.add(HandleMessages.TAG_SLEEP_SECURITY_ON);
        sleepModes.add(HandleMessages.TAG_WAKE_UP);
        opCodes.put(2, sleepModes);

        ArrayList<String> storeHours = new ArrayList<>();
        storeHours.add(HandleMessages.TAG_ENABLE_STORE_HOURS);
        storeHours.add(HandleMessages.TAG_DISABLE_STORE_HOURS);
        opCodes.put(3, storeHours);

        ArrayList<String> commands = new ArrayList<>();
        commands.add(HandleMessages.TAG_MUTE_ALARM);
        commands.add(HandleMessages.TAG_PREVIOUS_MODE);
        commands.add(HandleMessages.TAG_UPDATE);
        commands.add(HandleMessages.TAG_UPDATE_AND_INSTALL);
        opCodes.put(4, commands);

        ArrayList<String> preferences = new ArrayList<>();
        preferences.add(HandleMessages.TAG_EDIT_PREFERENCE);
        opCodes.put(5, preferences);

    }

    /**
     * Makes sure each tracked operation has a database row; a missing one is added with "0" as its
     * second field, while existing rows keep what is stored. Needs db and operations set first,
     * which the setup task does just before the call.
     */
    private void initOperations() {
        for (String op : operations) {
            PmButlerOperation pbCommand = db.getButlerOperation(op);
            if (pbCommand == null) {
                pbCommand = new PmButlerOperation(op, Long.toString(0));
                db.addButlerOperation(pbCommand);
            }
        }
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it; the start intent
        // itself is not read.
        return START_STICKY;
    }

    /**
     * A foreground notification on Android 8+ must name a channel; this creates channel "1" with
     * low importance so the notification stays quiet.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                    "MY_NOTIFICATION_CHANNEL", NotificationManager.IMPORTANCE_LOW);


            androidChannel.setDescription("MY_NOTIFICATION_CHANNEL");


            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(androidChannel);
        }
    }
    /**
     * Order matters: the foreground notification goes first, then the wake lock, then the setup
     * task on a pool thread; the rest, from device-state logging down to the Bluetooth service,
     * runs on the main thread without waiting for that task.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            Notification notification =
                    new Notification.Builder(this, ANDROID_CHANNEL_ID)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText("")
                            .setAutoCancel(true).build();
            // Android 8+ requires a service started in the foreground to call startForeground soon
            // after starting; 1 is the notification id.
            startForeground(1, notification);
        }

        try {
            PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; it is taken without a
            // timeout and released in BeforeDestroy.
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:MyWakelockTag");
            try {

                wakeLock.acquire();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }

        // Keeps database, network and receiver setup off the main thread; it writes fields such as
        // db that receivers on the main thread read later.
        AsyncTask<Void, Void, Void> initTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                // These fields are static, so references left by an earlier instance of the
                // service are dropped before a new cycle begins.
                intervalStatusCheck = null;
                intervalDataSync = null;


                // registerReceivers unregisters existing receivers first, so a restart does not
                // register them twice.
                registerReceivers();

                db = DatabaseHandler.getInstance(getApplicationContext());

                lockDeviceController = new LockDeviceController();
                //Prepare controller
                lockDeviceController.initLock();

                addOperations();
                initOperations();

                udpDiscover = UdpDiscovery.getInstance(getApplicationContext());

                // Check device for Play Services APK. If check succeeds, proceed with
                //  GCM registration.
                if (GcmHelper.checkGooglePlayServicesAvailable(getApplicationContext())) {
                    regId = GcmHelper.getRegistrationId(getApplicationContext());

                    // An empty id means no token is stored, so a new registration runs in the
                    // background; a stored token is sent to the backend again on each service
                    // start.
                    if (regId.isEmpty()) {
                        GcmHelper.registerInBackground(getApplicationContext());
                    } else {
                        // This registers the gcm token with the backend server
                        GcmHelper.sendRegistrationToServer(getApplicationContext(), regId);
                    }
                }

                // Listens for the app's own "MAIN_ACTIVITY_NOTIFICATION" broadcasts, which carry
                // pushed and internal messages to PushReceiver.
                if (pushReceiver == null) {
                    pushReceiver = new PushReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("MAIN_ACTIVITY_NOTIFICATION");
                    registerAppReceiver(ProductMeService.this, pushReceiver, intentFilter);
                }


                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (myTask != null) {
                    myTask.cancel();
                    myTask = null;
                }

                // A stored value replaces the 5-minute default and must be a decimal count of
                // milliseconds; for example "600000" makes rounds 10 minutes apart.
                String setInterval = Prefs.getString(PDec.DEVICE_SERVER_INTERVAL, "");
                if (setInterval != null && !setInterval.equals("")) {
                    INTERVAL = Long.parseLong(setInterval);                }

                // Three start paths: in the Development environment on every start, and elsewhere
                // on the first start after login, a status check runs at once and its reply starts
                // the loop; otherwise the first reply counts as done and the loop starts after a
                // random delay within INTERVAL.
                if (getApplicationContext().getResources().getString(R.string.Environment).equals("Development")) {
                    _intervalExecutedFirst = false;
                    _intervalExecutedSecond = false;

                    //First time service Runs
                    RunIntervalFirstTime();
                } else if (Prefs.getBoolean(PDec.FIRST_SERVICE_RUN_AFTER_LOGIN, true)) {
                    // Cleared so that later service restarts take the else branch below.
                    Prefs.setPref(PDec.FIRST_SERVICE_RUN_AFTER_LOGIN, false);
                    //Reset them to false for a clean beggining
                    _intervalExecutedFirst = false;
                    _intervalExecutedSecond = false;
                    //First time service Runs
                    RunIntervalFirstTime();
                } else {
                    //Indicate that we have already done the first interval status call
                    _intervalExecutedFirst = true;
                    _intervalExecutedSecond = false;
                    DoWork(false, true, false);
                }

                // Cancelling first replaces any earlier repeating alarm built from the same
                // PendingIntent before a fresh one is set.
                cancelAlarm();
                setAlarm();

                AirplaneModeHelper.setAlarm(getBaseContext());

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        };

        // THREAD_POOL_EXECUTOR lets setup run in parallel with other AsyncTasks instead of
        // queueing behind them on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            initTask.execute();
        }

        // Restores the device-state logging settings saved as a string in preferences and starts
        // the logger with them; when nothing is saved an empty string is parsed.
        DeviceStateLogPrefs prefs = DeviceStateLogHelper.getInstance(getApplicationContext()).getPrefsFromString(Prefs.getString(PDec.DEVICE_STATE_LOG_PREFS, ""));
        DeviceStateLogHelper.getInstance(getApplicationContext()).start(prefs);

        // A TV box reports its TV's CEC power status with each interval status
        if (Prefs.getBoolean(PDec.PM_TV_BOX, false)) {
            CecService.getInstance().start();
        }


        //RestartClosedApp
        if (RestartClosedAppTimer != null) {
            RestartClosedAppTimer.cancel();
            RestartClosedAppTimer = null;
        }
        if (RestartClosedAppTask != null) {
            RestartClosedAppTask.cancel();
            RestartClosedAppTask = null;
        }

        RestartClosedApp();

        try {// for gsm
            // Listens for signal strength changes for the service's lifetime; any failure here is
            // ignored so the rest of onCreate still runs.
            PhoneStateListener PsListener = new myPhoneStateListener();
            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tManager.listen(PsListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception e) {

        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            GPSTracker.getInst(getApplicationContext());//don't  remove this
        } else {
            GPSTrackerLollipop.getInst(getApplicationContext());
        }

        // Made visible to static callers only now, after the setup task has been launched; until
        // this line they see the earlier value, which may be null.
        pmservice = this;

        // Treats a main thread blocked for 20 seconds as an ANR, ignoring pauses while a debugger
        // is attached. On one it stops this service, whose BeforeDestroy schedules a restart, and
        // reports the cause's stack trace through MyExceptionHandler.
        ANRWatchDog watchDog = new ANRWatchDog(20000);
        watchDog.setIgnoreDebugger(true);
        watchDog.setANRListener(anrError -> {
            Intent serviceIntent = new Intent(getApplicationContext(), ProductMeService.class);
            getApplicationContext().stopService(serviceIntent);

            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            anrError.getCause().printStackTrace(printWriter);
            String errorStr = stringWriter.toString();
            MyExceptionHandler.handleException(getApplicationContext(), "ANR", errorStr, true);

        }).start();



        // Bluetooth messages for the TV advisor
        subscription = RxBus.getInstance().register(BltMsg.class, fnBltMsg());




        // Created with a null second argument; setupCommand builds another only when this is null.
        mCommandService = new BluetoothCommandService(this, null);

    }

    /**
     * Set from the latest BltMsg with an active advisor; bltRunnable reads the flag, and
     * setupCommand reads the advisor's TV groups.
     */
    private boolean hasActiveTvAdvisor = false;
    private TvAdvisor activeTvAdvisor;
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * An active-advisor message records the advisor and starts the 5-second bltRunnable loop,
     * removing a pending run first so only one stays queued. A reset message restarts the command
     * service and discovery, switching the adapter on first if it is off; before initBluetooth has
     * found an adapter a reset does nothing.
     */
    private Action1<BltMsg> fnBltMsg() {
        return new Action1<BltMsg>() {
            @Override
            public void call(BltMsg message) {

                if (message.hasActiveTvAdvisor) {

                    hasActiveTvAdvisor = message.hasActiveTvAdvisor;
                    activeTvAdvisor = message.tvadvisor;

                    if (bltHandler != null) {
                        bltHandler.removeCallbacks(bltRunnable);
                    }

                    bltHandler.postDelayed(bltRunnable, BLT_INTERVAL);



                } else if (message.reset) {

                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mCommandService.stop();
                        mCommandService.start();
                        mBluetoothAdapter.startDiscovery();
                    } else if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                        // enable() starts switching the adapter on and returns before it is on, so
                        // the restart and discovery below may act on an adapter that is still off.
                        mBluetoothAdapter.enable();
                        mCommandService.stop();
                        mCommandService.start();
                        mBluetoothAdapter.startDiscovery();
                    }


                }
            }
        };
    }

    /**
     * Looks up the default adapter; if it is on, sets up the command connection, otherwise asks to
     * switch it on and leaves setup to a later bltRunnable round. On a device without Bluetooth
     * nothing happens.
     */
    private void initBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                setupCommand();
            } else {

                mBluetoothAdapter.enable();
            }
        }
    }

    /**
     * Renames the local adapter to the session device's name, or "PmAndroid" when that is null,
     * then connects to a bonded device whose name equals the selected TV group's description,
     * passing the group's DeviceID. With no bonded devices or no match it starts discovery. Reads
     * activeTvAdvisor, which bltRunnable guarantees by running only after an active-advisor
     * message.
     */
    private void setupCommand() {
        if (mCommandService == null) {
            mCommandService = new BluetoothCommandService(this, null);
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        String name = "PmAndroid";
        if (Session.getDevice(this)._Name != null) {
            name = Session.getDevice(this)._Name;
        }

        mBluetoothAdapter.setName(name);

        boolean connected = false;
        // If there are paired devices, connect to the one of the selected group
        if (!pairedDevices.isEmpty()) {
            for (BluetoothDevice device : pairedDevices) {
                String pairedName = device.getName();
                if (PDec.TvAdvisorPrefs.hasSelected()) {
                    TvAdvisorGroup group = PDec.TvAdvisorPrefs.findById(activeTvAdvisor.TvGroups,
                            PDec.TvAdvisorPrefs.getSelectedId());
                    if (group != null && pairedName.equals(group.Description)) {
                        connected = true;
                        mCommandService.connect(device, group.DeviceID);
                    }
                }
            }
        }

        //Find New Devices
        if (pairedDevices.isEmpty() || !connected) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Calls createBond on the device by reflection and discards any failure, so the caller gets no
     * sign whether bonding started.
     */
    public static void pairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
        }
    }

    /**
     * Period of the TV advisor Bluetooth loop: 5 * 1000 = 5000 ms.
     */
    private long BLT_INTERVAL = 5 * 1000;

    /**
     * Static, so stopTvAdvBlt and every instance post to and clear the same queue; new Handler()
     * binds to the looper of the thread that first loads this class.
     */
    private static Handler bltHandler = new Handler();
    /**
     * While an advisor is active, re-runs initBluetooth each round unless the command service
     * reports STATE_CONNECTED. It reposts itself every round even when no advisor is active, so
     * the loop ends only through removeCallbacks.
     */
    private final Runnable bltRunnable = new Runnable() {
        @Override
        public void run() {
            if (hasActiveTvAdvisor) {

                if (mCommandService != null) {
                    // Only if the state is not connected (3)
                    int state = mCommandService.getState();
                    if (mCommandService != null && state != BluetoothCommandService.STATE_CONNECTED) {
                        initBluetooth();
                    }
                } else {
                    initBluetooth();
                }
            }
            bltHandler.postDelayed(bltRunnable, BLT_INTERVAL);
        }
    };


    /**
     * Removes every pending callback and message on bltHandler, stopping the loop until the next
     * active-advisor message starts it.
     */
    public static void stopTvAdvBlt() {
        try {
            bltHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        BeforeDestroy();
        super.onDestroy();
    }

    /**
     * Undoes what onCreate set up: the polling loop, timers, Bluetooth loop, bus subscription,
     * receivers, wake lock, lock dialogs and UDP listener. Finally it schedules the service to
     * start again, so stopping it from the ANR watchdog acts as a restart.
     */
    public void BeforeDestroy() {

        //Auto Timers
        if (workHandler != null) {
            workHandler.removeCallbacks(doWorkRunnable);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (myTask != null) {
            myTask.cancel();
            myTask = null;
        }

        if (RestartClosedAppTimer != null) {
            RestartClosedAppTimer.cancel();
            RestartClosedAppTimer = null;
        }
        if (RestartClosedAppTask != null) {
            RestartClosedAppTask.cancel();
            RestartClosedAppTask = null;
        }

        // The TV advisor's Bluetooth loop and its message subscription end with this service
        bltHandler.removeCallbacks(bltRunnable);
        if (subscription != null) {
            subscription.unsubscribe();
        }

        unregisterReceivers();


        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        } catch (Exception ex) {
        }
        if (lockDeviceController != null) {
            lockDeviceController.clearCloseDialogs();
        }


        // PushReceiver is registered apart from the others, so unregisterReceivers does not touch
        // it and it is removed here.
        if (pushReceiver != null) {
            unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }

        if (udpDiscover != null) {
            udpDiscover.stopListen();
            udpDiscover = null;
        }


        // Schedule this service to be started again
        Intent restartIntent = new Intent(getApplicationContext(), this.getClass());
        restartIntent.setPackage(getPackageName());

        // FLAG_ONE_SHOT makes the PendingIntent usable once, matching the single restart alarm set
        // below.
        PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);


        // Fires 100 ms from now in wall-clock time; setExactAndAllowWhileIdle also fires in Doze
        // on Android 6+, while older versions fall back to setExact and then to set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmService.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, pintent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmService.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, pintent);
        } else {
            alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, pintent);
        }
    }

    private static Handler workHandler = new Handler();
    /**
     * Starts one status check; its reply, through onIntervalStatusCompleted, starts the polling
     * loop.
     */
    private void RunIntervalFirstTime() {
        intervalStatus();
    }

    /**
     * Schedules one doWorkRunnable run: isItFirstTime wins and uses a random delay within
     * INTERVAL, either other flag uses INTERVAL (reset to 5 minutes when 0), and with no flag it
     * runs at once. Since doWorkRunnable reposts itself, posting while a run is queued starts a
     * second chain; RestartAutoTimer removes queued runs first.
     */
    private void DoWork(boolean GoodSync, boolean isItFirstTime, boolean GetServiceIntervalFirst) {
        //Start after a random delay within the interval
        if (isItFirstTime) {
            workHandler.postDelayed(doWorkRunnable, GetRandomMillisToStartWorker());

        } else if (GetServiceIntervalFirst) {
            if (INTERVAL == 0) {
                INTERVAL = 300000l;
            }
            workHandler.postDelayed(doWorkRunnable, INTERVAL);

        } else if (GoodSync) {
            if (INTERVAL == 0) {
                INTERVAL = 300000l;
            }
            workHandler.postDelayed(doWorkRunnable, INTERVAL);
        } else {
            workHandler.post(doWorkRunnable);
        }
    }




    /**
     * Index i holds i for 1 to INTERVAL and index 0 stays 0, so a random index gives a value
     * spread evenly over 0 to INTERVAL inclusive. With INTERVAL 300000 the array has 300001 ints,
     * about 1.2 MB, and 0, 1 and 300000 are equally likely.
     */
    private int GetRandomMillisToStartWorker() {
        int rangeMin = 1;
        int rangeMax = (int) INTERVAL;

        int range = rangeMax + 1;
        int[] randomNumber = new int[range];
        for (int i = rangeMin; i <= rangeMax; i++) {
            randomNumber[i] = i;
        }
        Random randomGenerator = new Random();

        return randomNumber[randomGenerator.nextInt(randomNumber.length)];
    }


    /**
     * When interval screenshots are on, first broadcasts SCREENSHOT in "Show" mode or MENU_SCREEN
     * in "Unlocked" mode, sending nothing in other modes. Then starts a new status task on the
     * pool; failures are swallowed so the polling loop goes on.
     */
    private void intervalStatus() {
        try {
            if (Prefs.getBoolean(PDec.INTERVAL_SCREENSHOT, false)) {

                String Mode = Prefs.getString("Mode", "");
                if (Mode.equals("Show")) {
                    passMessageToActivity(SCREENSHOT);
                } else if (Mode.equals("Unlocked")) {
                    //if unlocked
                    passMessageToActivity(MENU_SCREEN);
                }
            }
            intervalStatusCheck = new IntervalStatusAsync(getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intervalStatusCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                intervalStatusCheck.execute();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Example: INTERVAL is 300000 and both flags are set; a reply of 600000 differs, so
     * RestartAutoTimer makes INTERVAL 600000 and the next round runs in 10 minutes, while a reply
     * of 300000 changes nothing.
     */
    public void onIntervalStatusCompleted(long serverInterval) {
        intervalStatusCheck = null;

        NEW_INTERVAL = serverInterval;


        if (!_intervalExecutedFirst) {
            INTERVAL = serverInterval;
            _intervalExecutedFirst = true;
            DoWork(false, true, false);
        } else {
            if (!_intervalExecutedSecond) {
                _intervalExecutedSecond = true;
                RestartAutoTimer(true, false, true);
            } else {
                if (INTERVAL != serverInterval) {
                    RestartAutoTimer(true, false, false);
                }
            }
        }

        if (Prefs.getBoolean(PDec.INTERVAL_SCREENSHOT, false)) {
            // The screenshot is read from the app's files directory as screenshot.jpeg; no upload
            // starts when that file is absent.
            File screenshotFile = new File(getApplicationContext().getFilesDir() + "/screenshot.jpeg");
            // sends the screenshot
            if (screenshotFile.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new UploadScreenshot(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new UploadScreenshot(getApplicationContext()).execute();
                }
            }
        }
    }

    /**
     * Starts a data sync on the pool and keeps it in intervalDataSync so doWorkRunnable can tell
     * whether it is still busy.
     */
    private void intervalData() {
        try {
            intervalDataSync = new IntervalDataAsync(getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intervalDataSync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                intervalDataSync.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Clearing the reference lets the next doWorkRunnable round start a new data sync.
     */
    public void onIntervalDataCompleted() {
        intervalDataSync = null;
    }


    /**
     * One polling round: a status check starts every time, a data sync starts only when none is
     * pending or running, and the round then reposts itself after INTERVAL. A changed server
     * interval takes effect later through RestartAutoTimer from the status callback, not here.
     */
    private final Runnable doWorkRunnable = new Runnable() {
        @Override
        public void run() {

            intervalStatus();
            boolean isIntervalDone = false;
            if (intervalDataSync != null) {

                if (intervalDataSync.getStatus() == AsyncTask.Status.RUNNING ||
                        intervalDataSync.getStatus() == AsyncTask.Status.PENDING) {
                    // Data sync still in progress, skip this round
                } else {
                    //InterVal has finished
                    isIntervalDone = true;
                }
            } else {
                //InterVal has finished
                isIntervalDone = true;
            }

            if (isIntervalDone) {
                intervalData();
            }

            workHandler.postDelayed(doWorkRunnable, INTERVAL);
        }
    };


    /**
     * Starts a SynchronizeActionAsync for the given actions unless HandleMessages.sync or the last
     * one started here is pending or running; a request made while busy is dropped, not queued.
     */
    public void ExecuteSynchronizeAction(ArrayList<String> actions) {
        if (HandleMessages.sync != null &&
                (HandleMessages.sync.getStatus() == AsyncTask.Status.RUNNING || HandleMessages.sync.getStatus() == AsyncTask.Status.PENDING)) {

            //Do nothing will restart it again to a running thread.
        } else if (synchronizeActionAsync != null && (synchronizeActionAsync.getStatus() == AsyncTask.Status.RUNNING || synchronizeActionAsync.getStatus() == AsyncTask.Status.PENDING)) {

            //Do nothing will restart it again to a running thread.
        } else {
            synchronizeActionAsync = new SynchronizeActionAsync(getApplicationContext(), this, null, actions);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                synchronizeActionAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                synchronizeActionAsync.execute();
            }
        }
    }

    /**
     * Reads the stored SYNC_POLICY, "0" by default, and decides whether to fetch media and from
     * where by setting SYNC_LOCALLY before sending TAG_GET_MEDIA. CONTINUE_LOCALLY fetches in both
     * branches, locally only under ONLY_LOCAL or LOCAL_AND_CLOUD; CONTINUE_CLOUD fetches from the
     * cloud only under ONLY_CLOUD or LOCAL_AND_CLOUD.
     */
    public void handleNextAction(SyncWithServerHelper.SyncNextAction next) {
        String SyncPolicy = Prefs.getString(PDec.SYNC_POLICY, "0");

        switch (next) {
            case CONTINUE_LOCALLY:
                if (!SyncPolicy.equals(SyncWithServerHelper.SyncPolicy.ONLY_LOCAL.value)
                        && !SyncPolicy.equals(SyncWithServerHelper.SyncPolicy.LOCAL_AND_CLOUD.value)) {
                    Prefs.setPref(PDec.SYNC_LOCALLY, false);
                    HandleMessages.ExecuteMsg(HandleMessages.TAG_GET_MEDIA, pmservice);
                } else {
                    Prefs.setPref(PDec.SYNC_LOCALLY, true);
                    HandleMessages.ExecuteMsg(HandleMessages.TAG_GET_MEDIA, pmservice);
                }
                break;
            case CONTINUE_CLOUD:
                if (SyncPolicy.equals(SyncWithServerHelper.SyncPolicy.ONLY_CLOUD.value)
                        || SyncPolicy.equals(SyncWithServerHelper.SyncPolicy.LOCAL_AND_CLOUD.value)) {
                    Prefs.setPref(PDec.SYNC_LOCALLY, false);
                    HandleMessages.ExecuteMsg(HandleMessages.TAG_GET_MEDIA, pmservice);
                }
                break;
            // Under policies without local sync the cloud fetch happens at once; otherwise nothing
            // happens until SYNC_LOCAL_TRIES reaches 3, when the count resets and LOCAL_AND_CLOUD
            // falls back to the cloud while ONLY_LOCAL keeps waiting.
            case WAIT_UNTIL_NEXT_INTERVAL:
                if (!SyncPolicy.equals(SyncWithServerHelper.SyncPolicy.ONLY_LOCAL.value)
                        && !SyncPolicy.equals(SyncWithServerHelper.SyncPolicy.LOCAL_AND_CLOUD.value)) {
                    Prefs.setPref(PDec.SYNC_LOCALLY, false);
                    HandleMessages.ExecuteMsg(HandleMessages.TAG_GET_MEDIA, pmservice);

                } else {
                    if (Prefs.getInt(PDec.SYNC_LOCAL_TRIES, 0) == 3) {
                        Prefs.setPref(PDec.SYNC_LOCAL_TRIES, 0);

                        if (SyncPolicy.equals(SyncWithServerHelper.SyncPolicy.LOCAL_AND_CLOUD.value)) {
                            Prefs.setPref(PDec.SYNC_LOCALLY, false);
                            HandleMessages.ExecuteMsg(HandleMessages.TAG_GET_MEDIA, pmservice);
                        }
                    }
                }
                break;
        }
    }


    /**
     * Skipped while sleeping. A positive local BATTERY_TEMP_MAX takes priority; otherwise the
     * server limit counts only if present, not the text "null", and above zero. Example: battery
     * "45.5", local max 0, server "45" gives 45.5 >= 45, so the overheat sleep message runs. Parse
     * failures are swallowed, so an unreadable value does nothing.
     */
    public void checkBatteryTemp(String serverTempMax) {

        try {
            if (!Prefs.getBoolean(PDec.SLEEPING, false)) {
                String batteryTemp = LogsHelper.batteryTemperatureValue(getApplicationContext());
                float fBatteryTemp = Float.parseFloat(batteryTemp);
                float fServerTempMax = 0.0f;

                int batteryTempMax = Prefs.getInt(PDec.BATTERY_TEMP_MAX, 0);

                if (batteryTempMax > 0) {
                    if (fBatteryTemp >= batteryTempMax) {
                        HandleMessages.ExecuteMsg(HandleMessages.TAG_BATTERY_OVERHEAT_SLEEP, pmservice);
                    }
                } else {
                    if (serverTempMax != null && !serverTempMax.equals("null")) {
                        fServerTempMax = Float.parseFloat(serverTempMax);

                        if (fBatteryTemp >= fServerTempMax && fServerTempMax > 0) {
                            HandleMessages.ExecuteMsg(HandleMessages.TAG_BATTERY_OVERHEAT_SLEEP, pmservice);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Builds the same broadcast PendingIntent as setAlarm, with request code 0 and the same
     * receiver, so the cancel matches the alarm already set.
     */
    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
        Intent alarmReceiverIntent = new Intent(getBaseContext(), AlarmReceiverPmService.class);

        PendingIntent mPendingAlarmIntent = PendingIntent.getBroadcast(
                getBaseContext(), 0, alarmReceiverIntent, 0);

        try {
            alarmManager.cancel(mPendingAlarmIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Repeating RTC_WAKEUP alarm starting now with a 2 * 60 * 1000 = 120000 ms period, delivered
     * to AlarmReceiverPmService; since Android 4.4 repeating alarms are inexact, so deliveries may
     * drift.
     */
    private void setAlarm() {
        Calendar cal = Calendar.getInstance();
        int interval = 2 * 60 * 1000;

        Intent intent = new Intent(getBaseContext(), AlarmReceiverPmService.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, intent, 0);
        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pendingIntent);
    }


    /**
     * Adopts NEW_INTERVAL and removes any queued doWorkRunnable so one chain remains, then
     * schedules the next round through DoWork with the given flags.
     */
    private void RestartAutoTimer(boolean GoodSync, boolean isItFirstTime, boolean GetServiceIntervalFirst) {
        //Set interval value to NEW_INTERVAL value
        INTERVAL = NEW_INTERVAL;
        workHandler.removeCallbacks(doWorkRunnable);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (myTask != null) {
            myTask.cancel();
            myTask = null;
        }
        DoWork(GoodSync, isItFirstTime,
                GetServiceIntervalFirst);
    }



    /**
     * On a Timer thread every 2 s from now, if the app is not running and Mode is not "Unlocked",
     * "Closed" or empty, relaunches StartUpActivity unless the app last closed from a crash. In
     * the crash case or any other mode it stores Mode as "Closed", which stops relaunches until
     * Mode changes.
     */
    private void RestartClosedApp() {
        // Periodically restarts the app when it is closed in a locked mode
        RestartClosedAppTask = new TimerTask() {
            public void run() {
                boolean isRunning = PmHelper.MyAppIsRunning(getApplicationContext());
                if (!isRunning) {
                    if (!Prefs.getString("Mode", "").equals("Unlocked") && !Prefs.getString("Mode", "").equals("") && !Prefs.getString("Mode", "").equals("Closed")) {
                        if (!Prefs.getBoolean(PDec.CLOSED_FROM_CRASH, false)) {
                            Intent intent = new Intent(getApplication(), StartUpActivity.class);
                            // NEW_TASK is required to start an activity from a service context;
                            // CLEAR_TOP reuses an existing StartUpActivity instance in that task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Prefs.setPref("Mode", "Closed");
                        }
                    } else {
                        Prefs.setPref("Mode", "Closed");
                    }
                }
            }
        };

        RestartClosedAppTimer = new Timer();
        RestartClosedAppTimer.scheduleAtFixedRate(RestartClosedAppTask, 0, RESTART_CLOSED_APP_INTERVAL);
    }

    /**
     * The service is only started, never bound, so binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Empty on purpose of the override: removing the app's task from recents triggers nothing
     * here, and the service keeps running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    /**
     * The try covers a Wi-Fi receiver that was never registered, for which unregisterReceiver
     * throws IllegalArgumentException.
     */
    private void unregisterReceivers() {
        //Unregister receivers
        if (chargerReceiver != null) {
            unregisterReceiver(chargerReceiver);
            chargerReceiver = null;
        }
        if (chargerAlarmReceiver != null) {
            unregisterReceiver(chargerAlarmReceiver);
            chargerAlarmReceiver = null;
        }
        if (simStateReceiver != null) {
            unregisterReceiver(simStateReceiver);
            simStateReceiver = null;
        }
        try {
            unregisterReceiver(mWifiStateChangedReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Turns Wi-Fi back on after it is switched off, when a user and device are loaded and
     * INTERNET_AUTO_CONNECT is on, true by default; other Wi-Fi states are ignored.
     */
    private BroadcastReceiver mWifiStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int wifiStateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            switch (wifiStateExtra) {
                case WifiManager.WIFI_STATE_DISABLED:

                    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (MyApplication.getPmUser() != null && MyApplication.getDevice() != null) {
                        if (!wifi.isWifiEnabled()) {
                            if (Prefs.getBoolean(PDec.INTERNET_AUTO_CONNECT, true)) {
                                // Re-enable wifi when auto connect is on
                                wifi.setWifiEnabled(true);
                            }
                        }
                    }

                    break;

            }

        }
    };

    /**
     * One try wraps every registration, so a failure stops the ones after it without any report.
     * The charger alarm receiver hears only the app's own "CHARGER_ALARM" broadcasts through
     * registerAppReceiver, while the others hear system broadcasts.
     */
    private void registerReceivers() {
        try {
            unregisterReceivers();

            chargerReceiver = new application.receivers.ChargerReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(chargerReceiver, intentFilter);


            chargerAlarmReceiver = new ChargerAlarmReceiver();
            intentFilter = new IntentFilter();
            intentFilter.addAction("CHARGER_ALARM");
            registerAppReceiver(this, chargerAlarmReceiver, intentFilter);


            registerReceiver(mWifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

            //Sim Receiver
            simStateReceiver = new application.receivers.SimStateReceiver();
            intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
            registerReceiver(simStateReceiver, intentFilter);


        } catch (Exception ex) {
        }
    }

    /** Registers a receiver of the app's own broadcasts, closed to other apps (also used by MusicService and MainActivity). */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 only senders holding the app's signature permission reach it
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Sends an implicit broadcast whose action and "message" extra are both the given mode, for
     * example SCREENSHOT; any receiver registered for that action can get it.
     */
    public void passMessageToActivity(String mode) {
        Intent intentTrigger = new Intent();
        intentTrigger.setAction(mode);

        intentTrigger.putExtra("message", mode);
        getApplicationContext().sendBroadcast(intentTrigger);
    }


    /**
     * Handles two extras independently: "gcm" text with an "@" becomes one PmButlerOperation run
     * through PmHelper.ExecuteOps when user and device are loaded, and "gcm" text without one goes
     * to HandleMessages, as does any "PmServiceMsg" text. Example: "abc@12" splits into "abc" and
     * "12", and parts after a second "@" are ignored.
     */
    public class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("gcm");
            if (msg != null) {
                if (msg.contains("@")) {
                    String[] separated = msg.split("@");
                    PmButlerOperation command = new PmButlerOperation(separated[0], separated[1]);
                    ArrayList<PmButlerOperation> commands = new ArrayList<PmButlerOperation>();
                    commands.add(command);
                    if (MyApplication.getPmUser() != null && MyApplication.getDevice() != null) {
                        PmHelper.ExecuteOps(commands,
                                db,
                                MyApplication.getPmUser(),
                                MyApplication.getDevice(),
                                pmservice,
                                getApplicationContext());
                    }
                } else {
                    HandleMessages.ExecuteMsg(msg, pmservice);
                }
            }

            String message = intent.getStringExtra("PmServiceMsg");
            if (message != null) {
                HandleMessages.ExecuteMsg(message, pmservice);
            }
        }
    }

    // Chargers

    private class ChargerAlarmReceiver extends BroadcastReceiver {
        /**
         * An "Alarming" state sends "Alarming:<device id>:0" to all butlers of the user's branch
         * in the background, for example "Alarming:42:0" for device id 42. A "ChargerConnected" or
         * "ChargerDisconnected" message instead sends the device status to all when a user is
         * loaded.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {

            String state = intent.getStringExtra("ChargerAlarm");
            String msg = intent.getStringExtra("ChargerStateMessage");

            String ChargerAlarmingMessage;
            if (state != null && state.equals("Alarming")) {
                //First create the message
                ChargerAlarmingMessage = "Alarming:" + MyApplication.getDevice()._ID + ":0";


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new SendMessageToAllButlers(getApplicationContext(), "ChargerAlarming")
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MyApplication.getPmUser()._BranchID, ChargerAlarmingMessage);
                } else {
                    new SendMessageToAllButlers(getApplicationContext(), "ChargerAlarming")
                            .execute(MyApplication.getPmUser()._BranchID, ChargerAlarmingMessage);
                }
            }

            if (msg != null && msg.equals("ChargerConnected")) {
                if (MyApplication.getPmUser() != null) {
                    PmHelper.SendStatus2All(context, MyApplication.getPmUser(), MyApplication.getDevice());
                }
            }

            if (msg != null && msg.equals("ChargerDisconnected")) {
                if (MyApplication.getPmUser() != null) {
                    PmHelper.SendStatus2All(context, MyApplication.getPmUser(), MyApplication.getDevice());
                }
            }

        }
    }


}
