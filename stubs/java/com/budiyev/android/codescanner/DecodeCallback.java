// Stands in for code-scanner's com.budiyev.android.codescanner.DecodeCallback (no registry
// serves that library): told the code the scanner decoded.
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
