/*
 * Runs a two-step Tv Advisor licence activation screen. The user's credentials go to a
 * GetTvAdvisorLicenses task, with the password encrypted first. getAvailableLicenseRes takes the
 * response: on success it swaps the credential fields for a spinner of licences. The spinner
 * choice is kept in selectedLicense and handed to an ActivateTvAdvisorLicense task.
 * activateLicenseRes takes the Boolean outcome and, on success, navigates back. licenseList and
 * selectedLicense link the two steps, so activation relies on a successful licence lookup having
 * filled the list first.
 */
package application.productmedev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import application.classlib.Apps.TvAdvisor.GetTvAdvisorLicensesResponse;
import application.helpers.EncryptionUtility;
import application.helpers.PmHelper;
import application.servicehandlers.ActivateTvAdvisorLicense;
import application.servicehandlers.GetTvAdvisorLicenses;

import java.util.ArrayList;

public class TvAdvisorLicensePage extends Activity {
    ProgressBar prog;
    EditText UserNameTxt;
    EditText PassNameTxt;
    ImageView back;
    Button LoginBtn;
    Button ActivateBtn;
    /**
     * Raw licence strings from the last successful response; spinner position i maps straight to
     * licenseList.get(i).
     */
    ArrayList<String> licenseList;
    Spinner spinner;
    /**
     * Written only by the spinner listener and sent as-is by activateLicense, so it stays null
     * until an item is reported as selected.
     */
    String selectedLicense;

    /**
     * Read once from the FROM_LOGIN extra in onCreate; it decides which screen goBack opens.
     */
    boolean fromLoginPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams wmlp = PmHelper.getWindowSizeForStrip(this);
        if (wmlp != null)
            getWindow().setAttributes(wmlp);

        // requestWindowFeature has to run before setContentView, which is why the no-title request
        // sits here ahead of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_tv_advisor_license_page);

        // Defaults to false when the extra is absent, so goBack then opens MainActivity.
        fromLoginPage = getIntent().getBooleanExtra("FROM_LOGIN", false);

        UserNameTxt = (EditText) findViewById(R.id.activate_tvadv_username);
        PassNameTxt = (EditText) findViewById(R.id.activate_tvadv_pass);
        prog = (ProgressBar) findViewById(R.id.activate_tvadv_prog);

        LoginBtn = (Button) findViewById(R.id.activate_tvadv_login);
        LoginBtn.setOnClickListener((View v) -> {
            getAvailableLicenses();
        });

        spinner = (Spinner) findViewById(R.id.activate_tvadv_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's display list is built in the same order as licenseList, so the
                // position can index the raw list directly.
                selectedLicense = licenseList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ActivateBtn = (Button) findViewById(R.id.activate_tvadv_btn);
        ActivateBtn.setOnClickListener((View v) -> {
            activateLicense();
        });

        back = (ImageView) findViewById(R.id.activate_tvadv_pm_logo_back);
        back.setOnClickListener((View v) -> {
            goBack();
        });
    }

    /**
     * Starts the target activity without finishing this one, so this page stays on the back stack
     * beneath it.
     */
    private void goBack() {
        if (fromLoginPage) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Swaps the login button for the progress bar before starting the lookup. If encryption or
     * task creation throws, the catch shows a retry alert.
     */
    private void getAvailableLicenses() {
        LoginBtn.setVisibility(View.GONE);
        prog.setVisibility(View.VISIBLE);

        String user = UserNameTxt.getText().toString();
        String pass = PassNameTxt.getText().toString();
        try {
            // Only the password is encrypted, with EncryptionUtility.key; the username is sent
            // exactly as typed.
            pass = EncryptionUtility.encrypt(pass, EncryptionUtility.key);
            GetTvAdvisorLicenses getTvAdvisorLicenses = new GetTvAdvisorLicenses(getApplicationContext(), user, pass, this);
            getTvAdvisorLicenses.execute();
        } catch (Exception e) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true);
            alert.setTitle("Get Licenses");
            alert.setMessage("Get available Tv Advisor licenses has failed. Please try again");
            alert.setIcon(R.drawable.productme_logo);
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    /**
     * Restores the login button and hides progress for every result. The password field is cleared
     * even on success.
     */
    public void getAvailableLicenseRes(GetTvAdvisorLicensesResponse res) {
        LoginBtn.setVisibility(View.VISIBLE);
        prog.setVisibility(View.GONE);

        PassNameTxt.setText("");

        String msg = "";
        // Only "OK" with a non-empty list switches to selection mode. "OK" with a null or empty
        // list, "WRONG_CREDENTIALS", "EXIST" and any other code each pick an alert message
        // instead.
        if (res.Result.equals("OK")) {
            if (res.LicenseList != null && res.LicenseList.size() > 0) {
                //Hide user name and pass, show spinner
                UserNameTxt.setVisibility(View.GONE);
                PassNameTxt.setVisibility(View.GONE);
                LoginBtn.setVisibility(View.GONE);
                ActivateBtn.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);

                licenseList = res.LicenseList;

                ArrayList<String> listDisplayName = new ArrayList<>();
                for (String license : res.LicenseList) {
                    // Users see positional names rather than the licence strings: a three-item
                    // list shows "License 1", "License 2" and "License 3".
                    listDisplayName.add("License " + (res.LicenseList.indexOf(license) + 1));
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                            R.layout.spinner_layout, listDisplayName);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                }

                // Returning here skips the alert below, so a successful lookup shows no dialog.
                return;
            } else {
                msg = "You do not have available Tv Advisor licenses.";
            }
        } else if (res.Result.equals("WRONG_CREDENTIALS")) {
            msg = "Wrong username or password. Please try again.";
        } else if (res.Result.equals("EXIST")) {
            msg = "This device has already activated license for TV Advisor.";
        } else {
            msg = "Get available Tv Advisor licenses has failed. Please try again.";
        }

        if (!msg.equals("")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true);
            alert.setTitle("Activate");
            alert.setMessage(msg);
            alert.setIcon(R.drawable.productme_logo);
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    /**
     * Hides the activate button and shows progress, then sends whatever selectedLicense currently
     * holds. A construction or execute exception shows the failure alert.
     */
    private void activateLicense() {
        ActivateBtn.setVisibility(View.GONE);
        prog.setVisibility(View.VISIBLE);

        ActivateTvAdvisorLicense activateTvAdvisorLicense;
        try {
            activateTvAdvisorLicense = new ActivateTvAdvisorLicense(getApplicationContext(), selectedLicense, this);
            activateTvAdvisorLicense.execute();
        } catch (Exception e) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true);
            alert.setTitle("Activate");
            alert.setMessage("Activate Tv Advisor licenses has failed. Please try again.");
            alert.setIcon(R.drawable.productme_logo);
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    /**
     * Puts the activate button back and hides progress. A true result calls goBack, and false
     * shows the failure alert.
     */
    public void activateLicenseRes(Boolean res) {
        ActivateBtn.setVisibility(View.VISIBLE);
        prog.setVisibility(View.GONE);

        if (res) {
            goBack();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true);
            alert.setTitle("Activate");
            alert.setMessage("Activate Tv Advisor licenses has failed. Please try again.");
            alert.setIcon(R.drawable.productme_logo);
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

}
