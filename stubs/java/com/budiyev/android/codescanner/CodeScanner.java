// Stands in for code-scanner's com.budiyev.android.codescanner.CodeScanner. No camera can be had
// here: while the preview runs, a code handed to CodeScannerView.scanned() is decoded as a QR code
// and, as in the library's single-scan mode, the preview then stops.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class CodeScanner {

    private DecodeCallback decodeCallback;
    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView view) {
        view.codeScanner = this;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void stopPreview() {
        previewActive = false;
    }

    /** As the library's: stops the preview and releases the camera (none here). */
    public void releaseResources() {
        previewActive = false;
    }

    /**
     * Calls back on the caller's thread, unlike the library's decoder thread.
     */
    void decoded(String text) {
        if (previewActive && decodeCallback != null) {
            previewActive = false;
            decodeCallback.onDecoded(new Result(text, null, null, BarcodeFormat.QR_CODE));
        }
    }
}
