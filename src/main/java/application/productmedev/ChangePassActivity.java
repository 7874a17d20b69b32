package application.productmedev;

import android.app.Activity;
import android.widget.Button;
import android.widget.ProgressBar;

public class ChangePassActivity extends Activity {

    public Button ChangePassBtn;
    public ProgressBar ChangePassProg;

    public void ErrorAlert() {
    }

    public void PasswordChanged(String newPass) {
    }

    public void ServerError() {
    }
}
