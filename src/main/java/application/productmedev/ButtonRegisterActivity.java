/*
 * Lets the user assign hardware buttons, read over a USB serial port, to the button rows of a
 * stored pick-up app, then save the assignment remotely. Each time the activity starts it shows a
 * loading overlay, reads the stored apps file on an IO thread, builds one row per device on the
 * main thread and searches for a serial port in a background task. Incoming bytes are buffered
 * into 8-character codes; a code not yet assigned in this session is checked by a remote service
 * and, if accepted, fills the next free button row, clearing any later row that held it. Pausing
 * closes the port, and the next start reloads the data and reopens it.
 */
package application.productmedev;

import RalvoNor.CheckPairMeBtnForRegisterResponse;
import RalvoNor.RegisterPairMeButtonsPosition;
import RalvoNor.RegisterPairMeButtonsRequest;
import RalvoNor.RegisterPairMeButtonsResponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.classlib.Apps.AppsJson;
import application.classlib.Apps.PickUp.PickUp;
import application.classlib.Apps.PickUp.PickUpDevice;
import application.classlib.Apps.PmApp;
import application.helpers.AlertDialogManager;
import application.helpers.PmHelper;
import application.servicehandlers.CheckPairMeBtnForRegister;
import application.servicehandlers.RegisterPairMeButtons;

import com.google.gson.Gson;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Rows and assignment state are shared between callbacks: positions holds one TextView per device,
 * buttonIndexes lists the device indexes that are button rows, and positionToEdit counts how many
 * of those rows this session has filled.
 */
public class ButtonRegisterActivity extends Activity {

    public LinearLayout btn_reg_activity_bgd;
    public ProgressBar btn_reg_activity_loader;
    /**
     * Receive buffer for button codes. It is emptied once it reaches exactly 8 characters, or once
     * it passes 8.
     */
    private String pairMeMsg = "";
    /**
     * A single thread, so only one serial read loop submitted by startIoManager runs at a time.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private SerialInputOutputManager mSerialIoManager;
    /**
     * Errors from the read loop are dropped here. Data arrives on the executor thread, not the UI
     * thread.
     */
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

                @Override
                public void onRunError(Exception e) {
                }

                @Override
                public void onNewData(final byte[] data) {
                    // updateReceivedData reads and changes views and the row lists, so it is moved
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateReceivedData(data);
                        }
                    });
                }
            };

    LinearLayout reg_btns_positionsLayout;
    /**
     * Only wires the views and prepares the load; the load itself runs in onStart, so it repeats
     * whenever the activity becomes visible again.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_button_register);

        btn_reg_activity_loader = (ProgressBar) findViewById(R.id.btn_reg_activity_loader);
        btn_reg_activity_bgd = (LinearLayout) findViewById(R.id.btn_reg_activity_bgd);
        reg_btns_positionsLayout = (LinearLayout) findViewById(R.id.reg_btns_positionsLayout);

        ImageView pmLogo = (ImageView) findViewById(R.id.reg_btn_pm_logo_back);
        pmLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the main screen in a new task; this activity is not finished here.
                Intent mainActivity = new Intent(ButtonRegisterActivity.this.getApplicationContext(), MainActivity.class);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainActivity);
            }
        });

        Button resetBtn = (Button) findViewById(R.id.reg_btn_reset);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPositions();
            }
        });

        Button saveBtn = (Button) findViewById(R.id.reg_btn_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callRegisterBtns();
            }
        });

        // Must come before onStart, because callUIAsync subscribes to the observable built here.
        initUIAsync();

    }

    /**
     * After confirmation, drops every row and the session's assignments and rebuilds the rows from
     * the loaded devices, so each button row gets back the code it was loaded with and filling
     * starts again at the first slot.
     */
    private void resetPositions() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        AlertDialog alertDialog;

        alert.setCancelable(false);
        alert.setMessage("Are you sure you would like to reset position buttons?");
        alert.setTitle("Register Buttons");
        alert.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        // Without loaded pick-up data there are no devices to rebuild the rows
                        // from.
                        if (asyncResult == null || asyncResult.pickUpApp == null) {
                            return;
                        }

                        positions = new ArrayList<>();
                        positionToEdit = 0;
                        buttonIndexes = new ArrayList<>();
                        reg_btns_positionsLayout.removeAllViews();
                        InitPositions();
                    }
                });
        alert.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });

        // showing alert message
        alertDialog = alert.create();
        alertDialog.show();

        // Applied after show(): top gravity with a 1-pixel y offset and no vertical margin pins
        // the dialog to the top of the screen.
        WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.TOP;
        wmlp.y = 1;   //y position
        wmlp.verticalMargin = 0;
        alertDialog.getWindow().setAttributes(wmlp);
    }

    /**
     * Sends one entry per button row: No is the 0-based device index and ButtonID is the row's
     * tag. For devices [A, none, B], buttonIndexes is [0, 2], so entries No 0 = A and No 2 = B are
     * sent. String.valueOf turns a cleared tag into the text "null".
     */
    public void callRegisterBtns() {

        if (asyncResult == null || asyncResult.pickUpApp == null || asyncResult.devices == null || asyncResult.devices.size() <= 0) {
            return;
        }

        RegisterPairMeButtonsRequest requestRegisterBtns = new RegisterPairMeButtonsRequest();
        requestRegisterBtns.CompanyID = MyApplication.getPmUser()._CompanyID;
        requestRegisterBtns.BranchID = MyApplication.getPmUser()._BranchID;
        requestRegisterBtns.DeviceID = MyApplication.getDevice()._ID;
        requestRegisterBtns.Environment = String.format(getApplicationContext().getResources().getString(R.string.Environment));
        requestRegisterBtns.PairMeID = asyncResult.pickUpApp.PairMeID;
        requestRegisterBtns.Positions = new ArrayList<>();

        for (Integer index : buttonIndexes) {
            TextView positionTextView = positions.get(index);
            RegisterPairMeButtonsPosition registerPairMeButtonsPosition = new RegisterPairMeButtonsPosition();
            registerPairMeButtonsPosition.No = index;
            registerPairMeButtonsPosition.ButtonID = String.valueOf(positionTextView.getTag());
            requestRegisterBtns.Positions.add(registerPairMeButtonsPosition);
        }
        // executeOnExecutor uses the shared thread pool on newer platforms; older ones only offer
        // execute().
        RegisterPairMeButtons regPairMeBtnsService = new RegisterPairMeButtons(requestRegisterBtns, getApplicationContext(), this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            regPairMeBtnsService.executeOnExecutor(RegisterPairMeButtons.THREAD_POOL_EXECUTOR);
        } else {
            regPairMeBtnsService.execute();
        }
    }

    /**
     * Only a Result of "OK" counts as success; any other value shows the retry message.
     */
    public void registerBtnsFinished(RegisterPairMeButtonsResponse response) {
        // RegisterPairMeButtons hands over null when the request failed.
        if (response != null && response.Result.equals("OK")) {
            AlertDialogManager.showAlertDialog(this, "Register Buttons", "Your changes have been saved. Please synchronize device");
        } else {
            AlertDialogManager.showAlertDialog(this, "Register Buttons", "Register buttons failed. Try again");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SyncUiEnableDisable(false);
        callUIAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Releases the serial port and stops reading. onStart later reloads, and afterUiAsync
        // searches for the port again.
        super.onPause();
        stopRegister();
    }

    /**
     * Each subscription reruns UIAsync. asyncResult keeps the latest result, which may be null.
     */
    Observable uiAsyncObservable = null;
    uiAsyncResult asyncResult;

    private void initUIAsync() {
        // Per subscription, UIAsync runs once on an IO thread and its result is emitted on the
        // main thread, followed by completion.
        uiAsyncObservable = Observable.create(
                (Observable.OnSubscribe<uiAsyncResult>) subscriber -> {
                    uiAsyncResult result = UIAsync();
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    private void callUIAsync() {
        // The result is stored before completion calls afterUiAsync. Under the Rx contract an
        // error skips the completion callback, so afterUiAsync does not run and the overlay stays
        // visible.
        uiAsyncObservable.subscribe(
                item -> asyncResult = (uiAsyncResult) item,
                error -> {
                },
                () -> {
                    afterUiAsync();
                }
        );
    }

    /**
     * Takes the first app marked as pick-up whose parsed JSON has a non-empty Devices list. A
     * missing file or no match leaves pickUpApp null. An IllegalArgumentException gives a null
     * result. Either way afterUiAsync shows the no-app dialog.
     */
    private uiAsyncResult UIAsync() {
        uiAsyncResult result = new uiAsyncResult();
        result.pickUpApp = null;

        try {
            if (PmHelper.FileExist("Content_" + AppsJson.AppsJsonFilename, getApplicationContext())) {
                AppsJson appsJsonObj = AppsJson.ReadJson(getApplicationContext(), "Content_");
                if (appsJsonObj != null && appsJsonObj.Apps != null && appsJsonObj.Apps.size() > 0) {
                    //find Pickup
                    for (PmApp app : appsJsonObj.Apps) {
                        if (app.isPickUp()) {
                            Gson gson = new Gson();
                            // The app's raw JSON is parsed again, this time as a PickUp, to reach
                            // its devices.
                            PickUp pickUpObj = gson.fromJson(app.getRawJson(), PickUp.class);
                            if (pickUpObj != null && pickUpObj.Devices != null && pickUpObj.Devices.size() > 0) {
                                result.pickUpApp = pickUpObj;
                                result.devices = pickUpObj.getDevices();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            result = null;
        }


        return result;
    }

    /**
     * Carries the load result from the IO thread to the main thread; devices is set only together
     * with pickUpApp.
     */
    private class uiAsyncResult {
        public PickUp pickUpApp;
        ArrayList<PickUpDevice> devices;
    }

    /**
     * Hides the overlay. With data it builds the rows and starts the port search; without data it
     * offers only a way back to the main screen.
     */
    private void afterUiAsync() {

        SyncUiEnableDisable(true);

        if (asyncResult != null && asyncResult.pickUpApp != null) {
            // Rows are built on the first load only; a later start keeps them and what was
            // assigned on them, while Reset rebuilds them.
            if (positions.isEmpty())
                InitPositions();
            // The task holds only a weak reference, so it does not keep the activity alive. The
            // reference must be set first, because run reads it.
            findArduinoAsync.mActivity = new WeakReference<>(ButtonRegisterActivity.this);
            findArduinoAsync.run();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            AlertDialog alertDialog;

            alert.setCancelable(false);
            alert.setMessage("Device has not PairMe app. Please synchronize or contact headquarters.");
            alert.setTitle("Register Buttons");
            alert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            // The dialog cannot be cancelled, so this is the only way out of this
                            // screen.
                            Intent mainActivity = new Intent(ButtonRegisterActivity.this.getApplicationContext(), MainActivity.class);
                            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mainActivity);
                        }
                    });
            alertDialog = alert.create();
            alertDialog.show();

            WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.TOP | Gravity.TOP;
            wmlp.y = 1;   //y position
            wmlp.verticalMargin = 0;
            alertDialog.getWindow().setAttributes(wmlp);
        }
    }

    /**
     * Indexed by device index: positions.get(i) is the row for device i, because InitPositions
     * adds rows in device order.
     */
    ArrayList<TextView> positions = new ArrayList<>();
    /**
     * Index into buttonIndexes of the next button row to fill. It only grows, until a reset sets
     * it to 0.
     */
    int positionToEdit = 0;

    ArrayList<Integer> buttonIndexes = new ArrayList<>();
    /**
     * Appends one row per device to both positions and the layout. A device with a BtnCode becomes
     * a button row: its index goes into buttonIndexes and its code into the tag. A device without
     * one becomes a disabled pick-up row with no tag and is never filled. Example: devices [X1,
     * none, Y2] give the rows "1 - X1", "2 - PICK UP POSITION", "3 - Y2", and buttonIndexes [0,
     * 2].
     */
    private void InitPositions() {

        for (PickUpDevice device : asyncResult.devices) {
            TextView positionTextView = new TextView(this);
            String positionName;
            if (device.BtnCode != null) {
                buttonIndexes.add(asyncResult.devices.indexOf(device));
                positionName = (asyncResult.devices.indexOf(device) + 1) + " - " + device.BtnCode;
                positionTextView.setTag(device.BtnCode);
            } else {
                positionName = (asyncResult.devices.indexOf(device) + 1) + " - PICK UP POSITION";
                positionTextView.setEnabled(false);
            }
            positionTextView.setText(positionName);
            LinearLayout.LayoutParams marginLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 20-pixel top margin between rows.
            marginLayoutParam.setMargins(0, 20, 0, 0);
            positionTextView.setLayoutParams(marginLayoutParam);
            positions.add(positionTextView);
            reg_btns_positionsLayout.addView(positionTextView);
        }
    }

    /**
     * true hides both the loader and its background; false shows both.
     */
    public void SyncUiEnableDisable(boolean isSyncUiEnabled) {
        if (isSyncUiEnabled) {
            btn_reg_activity_loader.setVisibility(View.GONE);
            btn_reg_activity_bgd.setVisibility(View.GONE);
        } else {
            btn_reg_activity_loader.setVisibility(View.VISIBLE);
            btn_reg_activity_bgd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, so it outlives a single activity instance; stopRegister closes it and clears it.
     */
    private static UsbSerialPort sPort = null;

    /**
     * Static holder with a static weak reference to the activity; run() starts a background search
     * for a serial port.
     */
    private static class findArduinoAsync {

        private static WeakReference<ButtonRegisterActivity> mActivity;

        public static void run() {

            AsyncTask<Void, Void, UsbSerialPort> findArduinoPortTask = new AsyncTask<Void, Void, UsbSerialPort>() {

                @Override
                protected UsbSerialPort doInBackground(Void... params) {

                    Activity targetActivity = mActivity.get();
                    final UsbManager usbManager = (UsbManager) targetActivity.getApplicationContext().getSystemService(Context.USB_SERVICE);
                    UsbSerialPort usbSerialPort = null;

                    // If the default prober finds nothing, a custom probe table maps one
                    // vendor/product pair to the CDC ACM driver and the search is retried.
                    List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

                    if (availableDrivers.isEmpty()) {
                        ProbeTable customTable = new ProbeTable();
                        customTable.addProduct(0x2341, 0x0058, CdcAcmSerialDriver.class);
                        UsbSerialProber prober = new UsbSerialProber(customTable);
                        availableDrivers = prober.findAllDrivers(usbManager);
                    }


                    // Keeps a port whose device has either of the two vendor ids. The break leaves
                    // only the inner loop, so when several drivers match, the last such driver's
                    // first matching port wins. If none matches, null is returned.
                    for (final UsbSerialDriver driver : availableDrivers) {
                        for (final UsbSerialPort port : driver.getPorts()) {
                            if (port.getDriver().getDevice().getVendorId() == 0x2341 || port.getDriver().getDevice().getVendorId() == 0x1A86) {
                                usbSerialPort = port;
                                break;
                            }
                        }
                    }

                    return usbSerialPort;
                }

                @Override
                protected void onPostExecute(UsbSerialPort usbSerialPort) {

                    // Runs on the main thread and hands over the port, possibly null.
                    Activity targetActivity = mActivity.get();
                    ((ButtonRegisterActivity) targetActivity).startRegisterButtons(usbSerialPort);
                }
            };

            findArduinoPortTask.execute((Void) null);
        }
    }

    /**
     * Stops the read loop before closing the port. A close failure is ignored, and the port is
     * cleared in either case.
     */
    private void stopRegister() {
        stopIoManager();
        if (sPort != null) {
            try {
                sPort.close();
            } catch (IOException e) {
                // Ignore.
            }
            sPort = null;
        }
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * Replaces any running read loop. If permission is missing it asks for it; the system answers
     * later, so openDevice can still return null here, and then no reading starts. Otherwise the
     * port is set to 9600 baud, 8 data bits, 1 stop bit and parity 0, with DTR on. An open or
     * setup failure closes and clears the port. With a null port, startIoManager does nothing.
     */
    private void startRegisterButtons(UsbSerialPort usbSerialPort) {
        stopIoManager();
        sPort = usbSerialPort;
        if (sPort != null) {
            final UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            requestUserPermission();
            final UsbDeviceConnection connection = usbManager.openDevice(sPort.getDriver().getDevice());
            if (connection == null) {
                return;
            }

            try {
                sPort.open(connection);
                sPort.setParameters(9600, 8, 1, 0);
                sPort.setDTR(true);
            } catch (IOException e) {
                try {
                    sPort.close();
                } catch (IOException e1) {
                }

                sPort = null;
                return;
            }
        }
        startIoManager();
    }

    /**
     * The manager reads from the port on mExecutor and reports through mListener.
     */
    private void startIoManager() {
        if (sPort != null) {
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Appends each decoded chunk to the buffer. A buffer of exactly 8 characters is a code: "ABC"
     * then "DEFGH" gives "ABCDEFGH". A buffer that passes 8 is discarded whole: "ABCDEF" then
     * "GHIJ" reaches 10 and is dropped. Returns the code or null, and the UI-thread caller ignores
     * the return value.
     */
    private String updateReceivedData(byte[] data) {

        String newData = null;
        try {
            newData = new String(data, "UTF-8");

            pairMeMsg = pairMeMsg + newData;
            if (pairMeMsg.length() == 8) {

                newData = pairMeMsg;
                pairMeMsg = "";

                // Once every button row is filled, further codes are read but ignored.
                if (positionToEdit < buttonIndexes.size()) {

                    String registeredMsg = newData;

                    int oldIndextoRemovePairMeBtn = -1;
                    boolean isPairMeBtnRegistered = false;

                    // Button slots before positionToEdit are already assigned in this session, so
                    // a code found in their rows is treated as registered and ignored.
                    for (int i = 0; i < positionToEdit; i++) {
                        if (positions.get(buttonIndexes.get(i)).getTag() != null && positions.get(buttonIndexes.get(i)).getTag().equals(registeredMsg)) {
                            isPairMeBtnRegistered = true;
                            break;
                        }
                    }

                    // Searches rows from index positionToEdit onward for one that already carries
                    // the code; if found, that row index is cleared when the code is assigned.
                    for (int i = positionToEdit; i < positions.size(); i++) {
                        if (positions.get(i).getTag() != null && positions.get(i).getTag().equals(registeredMsg)) {
                            oldIndextoRemovePairMeBtn = i;
                            break;
                        }
                    }

                    // A code already assigned in this session is dropped without a message; any
                    // other code goes to the remote check.
                    if (!isPairMeBtnRegistered) {
                        registerButton(registeredMsg, oldIndextoRemovePairMeBtn);
                    }

                    return registeredMsg;
                }
                return newData;
            } else if (pairMeMsg.length() > 8) {
                pairMeMsg = "";
            }
        } catch (UnsupportedEncodingException ex) {

        }
        return null;
    }

    /**
     * The request is made only when permission is not already held. The result comes back later as
     * a broadcast with this action, not before this method returns.
     */
    private void requestUserPermission() {
        String DEVICE_PERMISSION = "ACTION_USB_PERMISSION";
        UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (!mUsbManager.hasPermission(sPort.getDriver().getDevice())) {
            PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(DEVICE_PERMISSION), 0);
            mUsbManager.requestPermission(sPort.getDriver().getDevice(), mPendingIntent);
        }
    }

    /**
     * The row to clear, or -1, is given to the service together with this activity; the code is
     * passed as the task argument.
     */
    private void registerButton(String pairmeBtn, int oldPos) {

        CheckPairMeBtnForRegister checkButtonService = new CheckPairMeBtnForRegister(getApplicationContext(), this, oldPos);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            checkButtonService.executeOnExecutor(CheckPairMeBtnForRegister.THREAD_POOL_EXECUTOR, pairmeBtn);
        } else {
            checkButtonService.execute(pairmeBtn);
        }
    }

    /**
     * Result 0 means the button is rejected, 1 asks before moving a button that is already in use,
     * and 2 assigns it directly. Other values do nothing, and a null response shows the failure
     * message. The response's ButtonID becomes the row's code.
     */
    public void checkBtnFinished(final CheckPairMeBtnForRegisterResponse response,final int posToRemoveFrom) {
        if (response != null) {
            if (response.Result == 0) {
                AlertDialogManager.showAlertDialog(ButtonRegisterActivity.this, "Register Button", "Button is not licensed by ProductMe");

            } else if (response.Result == 1) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ButtonRegisterActivity.this);
                AlertDialog alertDialog;
                alert.setCancelable(false);
                alert.setMessage("Button is used in another PairMe position. Would you like to remove and add to new position?");
                alert.setTitle("Register Buttons");

                alert.setPositiveButton("YES",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Assigns only on confirmation; NO leaves every row unchanged.
                                addButtonForRegister(response.ButtonID, posToRemoveFrom);
                            }
                        });
                alert.setNegativeButton("NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alert.create();
                alertDialog.show();

                WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
                wmlp.gravity = Gravity.TOP | Gravity.TOP;
                wmlp.y = 1;   //y position
                wmlp.verticalMargin = 0;
                alertDialog.getWindow().setAttributes(wmlp);


            } else if (response.Result == 2) {
                addButtonForRegister(response.ButtonID, posToRemoveFrom);
            }

        } else {
            AlertDialogManager.showAlertDialog(ButtonRegisterActivity.this, "Register Button", "Check button failed. Try again");
        }
    }

    /**
     * Clears the old row, if any, to "n - EMPTY" with no tag, then fills the next button row.
     * Example: with buttonIndexes [0, 2] and positionToEdit 1, device 2's row becomes "3 - CODE"
     * and positionToEdit becomes 2, so all rows are filled.
     */
    private void addButtonForRegister(String pairmeBtnID, int oldPos) {
        // A check that returns after the last slot was filled by an earlier one has no slot left.
        if (positionToEdit >= buttonIndexes.size()) {
            return;
        }
        if (oldPos > -1) {
            TextView oldTextView = positions.get(oldPos);
            oldTextView.setTag(null);
            String emptyPos = (oldPos + 1) + " - EMPTY";
            oldTextView.setText(emptyPos);
        }

        TextView bTextView = positions.get(buttonIndexes.get(positionToEdit));
        // The number shown is the row's device index plus one, not the slot number.
        String newPos = (positions.indexOf(bTextView) + 1) + " - " + pairmeBtnID;
        bTextView.setText(newPos);
        bTextView.setTag(pairmeBtnID);
        positionToEdit++;
    }

}
