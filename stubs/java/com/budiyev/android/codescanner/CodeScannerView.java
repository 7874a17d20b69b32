// Stands in for code-scanner's com.budiyev.android.codescanner.CodeScannerView, the camera
// preview view. No camera can be had here: scanned() stands in for a code coming into view.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CodeScannerView extends View {

    CodeScanner codeScanner;

    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stand-in only: the camera sees a code with this text. */
    public void scanned(String text) {
        if (codeScanner != null) {
            codeScanner.decoded(text);
        }
    }
}
