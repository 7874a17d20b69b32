package application.productmedev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.classlib.PmUser;
import application.helpers.EncryptionUtility;
import application.helpers.PmHelper;
import application.helpers.Session;
import application.servicehandlers.GetDevicePrefs;
import application.servicehandlers.Login;

/**
 * Log-in screen: the user name and the encrypted password go to Login, which calls back
 * LoginFinished. A known user is kept in Session and MyApplication, then the device is chosen.
 */
public class LoginActivity extends Activity {
    EditText UserNameTxt;
    EditText PasswordTxt;
    TextView ErrorTxt;
    ProgressBar LoginProg;
    Button LoginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView, so the layout is built at the strip size.
        WindowManager.LayoutParams wmlp = PmHelper.getWindowSizeForStrip(this);
        if (wmlp != null)
            getWindow().setAttributes(wmlp);

        // The title must be removed before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);

        UserNameTxt = (EditText) findViewById(R.id.login_username);
        PasswordTxt = (EditText) findViewById(R.id.login_password);
        ErrorTxt = (TextView) findViewById(R.id.login_error);
        LoginProg = (ProgressBar) findViewById(R.id.login_prog);

        LoginBtn = (Button) findViewById(R.id.login_btn);
        LoginBtn.setOnClickListener((View v) -> {
            login();
        });

        // SettingsActivity and TvAdvisorLicensePage send the user back here when they see these
        // extras.
        findViewById(R.id.login_settings_btn).setOnClickListener((View v) -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("FROM", "LOGIN");
            startActivity(intent);
        });
        findViewById(R.id.login_tvadvisor_btn).setOnClickListener((View v) -> {
            Intent intent = new Intent(this, TvAdvisorLicensePage.class);
            intent.putExtra("FROM_LOGIN", true);
            startActivity(intent);
        });
    }

    /**
     * The server compares the password in its encrypted form, as TvAdvisorLicensePage sends it.
     */
    private void login() {
        ErrorTxt.setVisibility(View.GONE);
        // The button stays hidden until LoginFinished, so a second log-in cannot start while one
        // is running.
        LoginBtn.setVisibility(View.GONE);
        LoginProg.setVisibility(View.VISIBLE);

        // The user name is trimmed but the password is not, so spaces count as part of the
        // password.
        String userName = UserNameTxt.getText().toString().trim();
        String password = PasswordTxt.getText().toString();
        try {
            password = EncryptionUtility.encrypt(password, EncryptionUtility.key);
            new Login(getApplicationContext(), this).execute(userName, password);
        } catch (Exception e) {
            // An encryption failure is reported like a rejected log-in.
            LoginFinished(null);
        }
    }

    /**
     * Called by Login; null means the log-in failed.
     */
    public void LoginFinished(PmUser user) {
        LoginBtn.setVisibility(View.VISIBLE);
        LoginProg.setVisibility(View.GONE);

        if (user == null) {
            // Only the password is cleared; the user name stays for the retry.
            PasswordTxt.setText("");
            ErrorTxt.setText("Log-in failed: wrong user name or password, or no connection to the server. Please try again.");
            ErrorTxt.setVisibility(View.VISIBLE);
            return;
        }

        // Session keeps the user across restarts and MyApplication in memory; both are set before
        // the next screen reads them.
        Session.setPmuser(getApplicationContext(), user);
        MyApplication.setPmUser(user);

        // The company's device preferences are fetched once per log-in.
        new GetDevicePrefs(getApplicationContext()).execute(user._CompanyID);

        Intent intent = new Intent(this, SelectDeviceActivity.class);
        // The log-in screen is not finished, so Back returns to it.
        startActivity(intent);
    }
}
