/*
 * Barcode capture activity that only delegates onCreate to the library's CaptureActivity.
 */
package com.elsania.wallet.UI;

import android.os.Bundle;

public class CapturePortraitActivity extends com.journeyapps.barcodescanner.CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
