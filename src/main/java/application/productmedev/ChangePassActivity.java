/*
 * Lets the logged-in user change their password. The click handler encrypts both fields, swaps the
 * button for a progress bar and starts ChangePassword with the current user name. The server's
 * answer comes back through one of the three public callbacks, and each of them ends in a dialog.
 * On success the new password is stored in both Session and MyApplication, so the saved user and
 * the in-memory user agree.
 */
package application.productmedev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import application.classlib.PmUser;
import application.helpers.EncryptionUtility;
import application.helpers.PmHelper;
import application.helpers.Session;
import application.servicehandlers.ChangePassword;

/**
 * Old and new password go to the server in the encrypted form PmUser._Password holds;
 * ChangePassword calls back ErrorAlert, PasswordChanged or ServerError.
 */
public class ChangePassActivity extends Activity {

    public Button ChangePassBtn;
    public ProgressBar ChangePassProg;
    EditText OldPassTxt;
    EditText NewPassTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a non-strip display this is null and the window keeps its default attributes.
        WindowManager.LayoutParams wmlp = PmHelper.getWindowSizeForStrip(this);
        if (wmlp != null)
            getWindow().setAttributes(wmlp);

        // Android only accepts a window feature request before the content view is set, so this
        // call must stay above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_pass);

        OldPassTxt = (EditText) findViewById(R.id.OldPassTxt);
        NewPassTxt = (EditText) findViewById(R.id.NewPassTxt);
        ChangePassProg = (ProgressBar) findViewById(R.id.ChangePassProg);
        ChangePassBtn = (Button) findViewById(R.id.ChangePassBtn);
        ChangePassBtn.setOnClickListener((View v) -> {
            String oldPass = "";
            String newPass = "";
            try {
                oldPass = EncryptionUtility.encrypt(OldPassTxt.getText().toString(), EncryptionUtility.key);
                newPass = EncryptionUtility.encrypt(NewPassTxt.getText().toString(), EncryptionUtility.key);
            } catch (Exception e) {
            }
            // ChangePassword shows the button again when the server answers.
            ChangePassBtn.setVisibility(View.GONE);
            ChangePassProg.setVisibility(View.VISIBLE);
            // A user must already be logged in, since the user name is read from MyApplication
            // here.
            new ChangePassword(getApplicationContext(), this).execute(MyApplication.getPmUser()._UserName, oldPass, newPass);
        });
    }

    public void ErrorAlert() {
        ShowAlert("Wrong password. Try again.", false);
    }

    /**
     * The server answers with the new password; the saved user keeps it, so the next log-in and
     * unlock need it.
     */
    public void PasswordChanged(String newPass) {
        PmUser user = MyApplication.getPmUser();
        user._Password = newPass;
        // Session keeps the user for later starts and MyApplication for the running process; both
        // are updated so neither holds the old password.
        Session.setPmuser(getApplicationContext(), user);
        MyApplication.setPmUser(user);
        ShowAlert("Password changed.", true);
    }

    public void ServerError() {
        ShowAlert("Server error. Please try again.", false);
    }

    /**
     * The dialog cannot be cancelled, so OK must be pressed; only the success dialog passes true
     * and closes the screen.
     */
    private void ShowAlert(String message, final boolean finishOnOk) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setTitle("Change password");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishOnOk)
                    finish();
            }
        });
        alert.create().show();
    }
}
