/*
 * Shows the privacy policy page in a full-screen WebView with no title bar, and closes when the
 * back logo is tapped.
 */
package application.productmedev;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import application.helpers.PmHelper;

public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getWindowSizeForStrip may return null, in which case the window keeps its default
        // attributes.
        WindowManager.LayoutParams params = PmHelper.getWindowSizeForStrip(this);
        if (params != null) {
            getWindow().setAttributes(params);
        }

        // Window features must be requested before setContentView. Calling this after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_privacy_policy);


        ImageView logoBack = (ImageView) findViewById(R.id.pm_logo_back);
        logoBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });


        WebView webView = (WebView) findViewById(R.id.webview);
        // History and cache are cleared, and about:blank is loaded first, so the policy page is
        // fetched fresh each time rather than shown from an earlier load.
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.loadUrl("http://policy-service.example/privacypolicy/privacypolicyandroid.htm");

    }




}
