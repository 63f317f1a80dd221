/*
 * Renders a QR code with a logo through QrCodeEncoder and decodes it with ZXing to check that the
 * link survives. NATIVE graphics mode makes Robolectric draw real pixels, which the decoder needs.
 */
package com.jalnevik.coincola.lib.barcodescanner

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrCodeEncoderTest {

    /** The share screens' code, logo in the middle, still reads back as the link. */
    @Test
    fun codeWithLogoReadsBackAsTheLink() {
        val url = "http://localhost/ad-detail/42?ref=abc&utm_source=qrcode"
        val logo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

        // Asks for a 300 by 300 bitmap carrying the 48-pixel red logo; the double bang fails the
        // test if null comes back.
        val qr = QrCodeEncoder.createQrCode(url, 300, 300, 0, logo)!!

        val pixels = IntArray(qr.width * qr.height)
        qr.getPixels(pixels, 0, qr.width, 0, 0, qr.width, qr.height)
        // The ARGB pixels become luminance values, which are binarized for the reader that returns
        // the decoded text.
        val source = RGBLuminanceSource(qr.width, qr.height, pixels)
        assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }
}
