/*
 * Stand-in for BarcodeCaptureActivity of Google's vision barcode-reader sample (sample code, no artifact), which no registry serves.
 * Plain stand-in: no camera; the activity ends at once with RESULT_CANCELED.
 */
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.os.Bundle;

public class BarcodeCaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
