/*
 * Hosts a camera barcode scanner screen by handing a DecoratedBarcodeView to a CaptureHelper and
 * forwarding lifecycle, permission, key and state-saving callbacks to it. onCreate builds the
 * helper from the launching intent and any saved state, then starts decoding at once. Every later
 * callback only delegates, so the helper must exist before any of them run.
 */
package com.jalnevik.coincola.ui.common;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.barcodescanner.CaptureHelper;
import com.jalnevik.coincola.lib.barcodescanner.DecoratedBarcodeView;
import com.jalnevik.coincola.support.base.BaseActivity;

/**
 * 二维码/条形码扫描Activity
 */
public class BarcodeScannerActivity extends BaseActivity {
    private DecoratedBarcodeView barcodeView;
    private CaptureHelper captureHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_barcode_scanner);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        captureHelper = new CaptureHelper(this, barcodeView);
        captureHelper.initializeFromIntent(getIntent(), savedInstanceState);

        captureHelper.startDecoding();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureHelper.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key events go to the scanner view first; the activity's default key handling runs only
        // when the view does not consume the key.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureHelper.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go only to the helper and are not passed to super.
        captureHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureHelper.onSaveInstanceState(outState);
    }
}
