package com.jalnevik.coincola.ui.common

import android.Manifest
import android.app.Activity
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.integration.android.IntentIntegrator
import com.jalnevik.coincola.R
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerActivityTest {

    /**
     * As the withdraw and address screens start it through zxing's IntentIntegrator: the scanner asks for the camera,
     * and a code read goes back to the caller as IntentIntegrator reads it. Robolectric has no camera frames, so the
     * code is handed to the scanner view's decode callback as its decoder would.
     */
    @Test
    fun aCodeReadReturnsToTheCaller() {
        val caller = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val intent = IntentIntegrator(caller).setCaptureActivity(BarcodeScannerActivity::class.java).createScanIntent()
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, intent).setup().get()
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(scanner).lastRequestedPermission.requestedPermissions.toList())

        // The scan's beep plays the library's sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val view = scanner.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner).barcodeView
        val decoded = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
        decoded.barcodeResult(BarcodeResult(Result("TXaddr123", null, null, BarcodeFormat.QR_CODE), null))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(scanner.isFinishing)
        val result = IntentIntegrator.parseActivityResult(shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("TXaddr123" to "QR_CODE", result.contents to result.formatName)
    }
}
