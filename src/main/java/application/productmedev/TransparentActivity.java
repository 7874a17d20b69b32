/*
 * Applies the window layout parameters from PmHelper.getWindowSizeForStrip, when there are any,
 * before inflating its layout, and fills its options menu from a menu resource.
 */
package application.productmedev;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;

import application.helpers.PmHelper;

public class TransparentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams wmlp = PmHelper.getWindowSizeForStrip(this);
        // A null result leaves the window's default attributes in place.
        if (wmlp != null)
            getWindow().setAttributes(wmlp);

        setContentView(R.layout.activity_transparent);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.transparent, menu);
        return true;
    }
}
