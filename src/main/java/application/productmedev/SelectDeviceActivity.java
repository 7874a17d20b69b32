/*
 * Shows a filterable list of the branch's devices, fetched in the background as soon as the
 * activity is created, and lets the user tap one and press start. A tap stores the adapter item in
 * selectedDevice, and any edit to the filter text clears that pick. initListView receives the
 * fetch result and keeps the whole response, so startWithDevice can later look up the picked
 * device's pairing in it. Pressing start with no pick only shows a dialog. With a pick, the device
 * and its pairing go into the session, login flags are set and MainActivity opens.
 */
package application.productmedev;

import RalvoNor.GetDevicesWithDetailsResponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import application.adapters.SelectDeviceAdapter;
import application.classlib.Device;
import application.classlib.PairedDevice;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.helpers.Session;
import application.listeners.MyOnItemSelectedListener;
import application.services.ProductMeService;
import application.servicehandlers.GetDevices;

/**
 * Lists the devices of the user's branch (GetDevices calls back initListView or
 * CreateErrorDialog); the picked device is saved and the main menu opens.
 */
public class SelectDeviceActivity extends Activity {
    public Button StartBtn;
    public ProgressBar progbar;
    ListView DevicesList;
    EditText filter;
    SelectDeviceAdapter adapter;
    GetDevicesWithDetailsResponse devicesResponse;
    Device selectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The strip-size layout is applied only when the helper returns one; otherwise the window
        // keeps its default size.
        WindowManager.LayoutParams wmlp = PmHelper.getWindowSizeForStrip(this);
        if (wmlp != null)
            getWindow().setAttributes(wmlp);

        // requestWindowFeature has to run before setContentView, or Android throws when asked to
        // drop the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_select_device);

        progbar = (ProgressBar) findViewById(R.id.select_device_prog);
        StartBtn = (Button) findViewById(R.id.select_device_start);
        StartBtn.setOnClickListener((View v) -> {
            startWithDevice();
        });

        DevicesList = (ListView) findViewById(R.id.select_device_list);
        DevicesList.setOnItemSelectedListener(new MyOnItemSelectedListener(this, this));
        // Only a tap sets the pick, and position is looked up in the adapter's rows as they stand
        // at that moment.
        DevicesList.setOnItemClickListener((parent, view, position, id) -> {
            selectedDevice = adapter.getItem(position);
        });

        filter = (EditText) findViewById(R.id.select_device_filter);
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text typed before the fetch has finished is ignored, since there is no adapter
                // to filter yet.
                if (adapter != null) {
                    // The rows move, so an earlier pick no longer matches a checked row.
                    DevicesList.clearChoices();
                    selectedDevice = null;
                    adapter.filter(s.toString());
                }
            }
        });

        getDevices();
    }

    /**
     * Hides the start button and shows the progress bar while GetDevices runs, with the branch
     * taken from the logged-in user held by MyApplication.
     */
    private void getDevices() {
        StartBtn.setVisibility(View.GONE);
        progbar.setVisibility(View.VISIBLE);
        new GetDevices(getApplicationContext(), this).execute(MyApplication.getPmUser()._BranchID);
    }

    /**
     * Keeps the full response, not just the device list, because startWithDevice reads its
     * _PairedDevices after the user presses start.
     */
    public void initListView(GetDevicesWithDetailsResponse response) {
        devicesResponse = response;
        adapter = new SelectDeviceAdapter(this, response._Devices);
        DevicesList.setAdapter(adapter);
    }

    /**
     * Shown when the fetch fails; the OK button only dismisses the dialog.
     */
    public void CreateErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setTitle("Devices");
        alert.setMessage("Getting the branch's devices has failed. Please try again.");
        alert.setNegativeButton("OK", (dialog, which) -> {
            dialog.dismiss();
        });
        alert.create().show();
    }

    /**
     * Saves the picked device (and the product paired with it, if the branch has one), marks the
     * device logged in so the service applies the server's replies, and opens the main menu.
     */
    private void startWithDevice() {
        if (selectedDevice == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true);
            alert.setTitle("Devices");
            alert.setMessage("Please pick a device.");
            alert.setNegativeButton("OK", (dialog, which) -> {
                dialog.dismiss();
            });
            alert.create().show();
            return;
        }

        Session.setDevice(getApplicationContext(), selectedDevice);
        MyApplication.setDevice(selectedDevice);

        // The loop has no break, so if several entries name the same device, the last one wins.
        // When none match, or the response has no pairing list, the stored pairing is cleared so
        // none from an earlier pick remains.
        PairedDevice pairedDevice = null;
        if (devicesResponse._PairedDevices != null) {
            for (PairedDevice paired : devicesResponse._PairedDevices) {
                if (selectedDevice._ID.equals(paired._PairedID)) {
                    pairedDevice = paired;
                }
            }
        }
        if (pairedDevice != null) {
            Session.setPairedDevice(getApplicationContext(), pairedDevice);
        } else {
            Session.clearPairedDevice();
        }

        // Both login flags are stored before the service call and before MainActivity is started.
        Prefs.setPref(PDec.LOGED_IN, true);
        Prefs.setPref(PDec.FIRST_SERVICE_RUN_AFTER_LOGIN, true);
        ProductMeService.userDeviceInitialized();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
