/*
 * Builds the unlocked menu in onCreate. The sync and show buttons send HandleMessages commands,
 * the check and install buttons call PmHelper's update methods, and the other buttons open their
 * screens. Three receivers are registered in onCreate and removed in onDestroy; the notification
 * receiver maps each "Notification" value to a UI step, such as toggling the sync controls,
 * opening the show or protection screen, showing the no-media dialog or rereading the store plan.
 * Once wiring is done, a show or protection mode already stored in PDec.Mode sends the user
 * straight on to that screen, the show only when PmHelper.CanStartShowMe allows it.
 */
package application.productmedev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.classlib.Device;
import application.helpers.HandleMessages;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.ScreenShotHelper;
import application.receivers.HeadsetReceiver;
import application.services.ProductMeService;

/**
 * The menu of an unlocked device: sync, show, update, and the entries to the other screens.
 * Synchronize, Check4Update and HandleMessages report back to it (the first two through its
 * members, HandleMessages through the MAIN_ACTIVITY_NOTIFICATION broadcast).
 */
public class MainActivity extends Activity {

    public TextView resultTxt;
    public ProgressBar progressbar;
    public Button check;
    public Button install;
    public LinearLayout buttonsLinear;
    public HeadsetReceiver headsetReceiver;

    Button syncBtn;
    Button showBtn;
    ProgressBar syncProg;
    TextView storePlanTxt;
    BroadcastReceiver notificationReceiver;
    BroadcastReceiver menuScreenReceiver;

    /**
     * Sets the text with no thread switch, so the caller must already be on the UI thread, as
     * Android requires for any view change.
     */
    public static void setText(TextView textView, String text) {
        textView.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When PmHelper gives strip layout params they replace the window attributes; null leaves
        // the window at its default size.
        WindowManager.LayoutParams wmlp = PmHelper.getWindowSizeForStrip(this);
        if (wmlp != null)
            getWindow().setAttributes(wmlp);

        // Must come before setContentView, because Android throws if a window feature is requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        syncBtn = (Button) findViewById(R.id.syncBtn);
        syncBtn.setOnClickListener((View v) -> {
            // Runs the same TAG_GET_MEDIA command handler a remote message would use, with this
            // activity as its context.
            HandleMessages.ExecuteMsg(HandleMessages.TAG_GET_MEDIA, this);
        });
        syncProg = (ProgressBar) findViewById(R.id.syncProg);

        // Starts the show as the butler's "ShowMedia" command does.
        showBtn = (Button) findViewById(R.id.showBtn);
        showBtn.setOnClickListener((View v) -> {
            HandleMessages.ExecuteMsg(HandleMessages.TAG_SHOW_MODE, this);
        });

        storePlanTxt = (TextView) findViewById(R.id.storePlanTxt);
        // Needs storePlanTxt found first; it runs again whenever a StorePlanNotifications
        // broadcast arrives.
        ShowStorePlan();

        resultTxt = (TextView) findViewById(R.id.resultTxt);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        buttonsLinear = (LinearLayout) findViewById(R.id.buttonsLinear);
        check = (Button) findViewById(R.id.check);
        check.setOnClickListener((View v) -> {
            // The check button is hidden and the spinner shown before the update check starts, so
            // the check cannot be started twice from here.
            check.setVisibility(View.GONE);
            progressbar.setVisibility(View.VISIBLE);
            PmHelper.UpdateApp(this, getApplicationContext(), false, false);
        });
        install = (Button) findViewById(R.id.install);
        install.setOnClickListener((View v) -> {
            PmHelper.install(getApplicationContext(), false, false);
        });

        findViewById(R.id.protectionBtn).setOnClickListener((View v) -> {
            startActivity(new Intent(this, ProtectionModeActivity.class));
        });
        findViewById(R.id.settingsBtn).setOnClickListener((View v) -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            // The FROM extra tells the settings screen it was opened from this menu.
            intent.putExtra("FROM", "MAIN");
            startActivity(intent);
        });
        findViewById(R.id.changePasswordBtn).setOnClickListener((View v) -> {
            startActivity(new Intent(this, ChangePassActivity.class));
        });
        findViewById(R.id.registerBtnsBtn).setOnClickListener((View v) -> {
            startActivity(new Intent(this, ButtonRegisterActivity.class));
        });
        findViewById(R.id.tvAdvisorBtn).setOnClickListener((View v) -> {
            startActivity(new Intent(this, TvAdvisorLicensePage.class));
        });
        findViewById(R.id.privacyPolicyBtn).setOnClickListener((View v) -> {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        });

        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the Notification extra is dropped here, and a value matching
                // no case falls through the switch with no effect.
                String notification = intent.getStringExtra("Notification");
                if (notification == null)
                    return;
                switch (notification) {
                    case "SyncUiDisable":
                        SyncUiEnableDisable(false);
                        break;
                    case "SyncUiEnable":
                        SyncUiEnableDisable(true);
                        break;
                    case "StartShow":
                        // MainActivity.this is needed because plain this inside the anonymous
                        // receiver is the receiver, not a Context for the intent.
                        startActivity(new Intent(MainActivity.this, MediaActivity.class));
                        break;
                    case "NoMediaFound":
                        CreateNoMediaDialog();
                        break;
                    case "StartProtection":
                        startActivity(new Intent(MainActivity.this, ProtectionModeActivity.class));
                        break;
                    case "StorePlanNotifications":
                        ShowStorePlan();
                        break;
                }
            }
        };
        // Only the app's own broadcasts reach it
        ProductMeService.registerAppReceiver(this, notificationReceiver, new IntentFilter("MAIN_ACTIVITY_NOTIFICATION"));

        menuScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the whole window's root view and hands the broadcast's message extra to
                // the screenshot helper along with the picture.
                ScreenShotHelper.screenshot(getWindow().getDecorView().getRootView(), "screenshot",
                        getApplicationContext(), intent.getStringExtra("message"));
            }
        };
        registerReceiver(menuScreenReceiver, new IntentFilter(ProductMeService.MENU_SCREEN));

        // The receiver holds this activity, so it can act on the menu when a headset is plugged in
        // or out.
        headsetReceiver = new HeadsetReceiver(this);
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // A mode set while the app was closed (or with HDMI input, for which HandleMessages starts
        // the app over) goes on from here, as the StartShow and StartProtection notifications do.
        if (PDec.Mode.isShow() && PmHelper.CanStartShowMe(this))
            startActivity(new Intent(this, MediaActivity.class));
        else if (PDec.Mode.isProtection())
            startActivity(new Intent(this, ProtectionModeActivity.class));
    }

    @Override
    protected void onDestroy() {
        // Every receiver registered in onCreate is removed here. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, which is why the headset
        // one is checked for null first.
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(menuScreenReceiver);
        // HeadsetReceiver unregisters itself and clears the field while media plays.
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Sync controls are off while a sync runs.
     */
    public void SyncUiEnableDisable(boolean isSyncUiEnabled) {
        // Example: false disables both sync and show and shows the spinner, so no show can start
        // over a running sync; true reverses all three.
        syncBtn.setEnabled(isSyncUiEnabled);
        showBtn.setEnabled(isSyncUiEnabled);
        syncProg.setVisibility(isSyncUiEnabled ? View.GONE : View.VISIBLE);
    }

    private void ShowStorePlan() {
        // The device is read afresh on each call, so a StorePlanNotifications broadcast shows the
        // current spot name and position.
        Device device = MyApplication.getDevice();
        storePlanTxt.setText("Spot: " + device._SpotName + "   Position: " + device._PositionNo);
    }

    public void CreateServerErrorDialog() {
        CreateDialog("Server error. Please try again.");
    }

    public void CreateNoMediaDialog() {
        CreateDialog("No media found for this device.");
    }

    private void CreateDialog(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Not cancelable, so only the OK button closes the dialog.
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setTitle("Synchronize");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }
}
