package application.productmedev;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainActivity extends Activity {

    public TextView resultTxt;
    public ProgressBar progressbar;
    public Button check;
    public Button install;
    public LinearLayout buttonsLinear;
    public BroadcastReceiver headsetReceiver;

    public static void setText(TextView textView, String text) {
        textView.setText(text);
    }

    public void CreateServerErrorDialog() {
    }

    public void CreateNoMediaDialog() {
    }
}
