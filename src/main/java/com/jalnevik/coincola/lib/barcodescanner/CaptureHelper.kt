package com.jalnevik.coincola.lib.barcodescanner

import android.app.Activity
import com.journeyapps.barcodescanner.CaptureManager

/**
 * Runs a scan in the scan screen: camera life cycle, permission, beep, and the result handed back to the caller as
 * zxing's IntentIntegrator reads it (SCAN_RESULT …).
 */
class CaptureHelper(activity: Activity, barcodeView: DecoratedBarcodeView) : CaptureManager(activity, barcodeView) {

    /**
     * Starts looking for one code; the activity finishes with the result when one is read.
     */
    fun startDecoding() {
        decode()
    }
}
