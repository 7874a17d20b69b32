/*
 * Opens a camera preview that scans a QR code and returns its text to the caller. CodeScanner
 * drives the preview inside CodeScannerView. A decoded result is stored under the scannerResult
 * extra of the launching intent, returned with RESULT_OK, and the activity then finishes. Camera
 * permission is requested on resume when it is denied, and the preview is stopped and released on
 * pause.
 */
package application.productmedev;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

public class QrCodeScanner extends Activity {
    /**
     * Request code attached to the camera permission request made in onResume.
     */
    private static final int CAMERA_REQUEST = 1888; 
    public static final String scannerResult = "scannerResult";
    
    CodeScannerView codeScannerView;
    CodeScanner codeScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scanner);
        codeScannerView = (CodeScannerView) findViewById(R.id.scannerView);
        codeScanner = new CodeScanner(this, codeScannerView);
        codeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // The result is set and the activity finished from the main thread via
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reuses the launching intent as the result, so the caller receives its
                        // own extras plus scannerResult.
                        Intent intent = getIntent();
                        intent.putExtra(scannerResult, result.getText());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        });
        // Tapping the view starts the preview again.
        codeScannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeScanner.startPreview();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String[] permission = {Manifest.permission.CAMERA};
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, permission, CAMERA_REQUEST);
        }
        // The preview is started even while the permission request is pending or after it was
        // denied.
        codeScanner.startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (codeScanner != null) {
            codeScanner.stopPreview();
            // Frees the camera for other apps; startPreview in onResume takes it again.
            codeScanner.releaseResources();
        }
    }

}
