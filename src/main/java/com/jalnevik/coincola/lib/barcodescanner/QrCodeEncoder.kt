package com.jalnevik.coincola.lib.barcodescanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Draws QR codes, with an optional logo in the middle.
 */
object QrCodeEncoder {

    /**
     * A black-on-white QR code of the text, width × height pixels with a quiet zone of margin modules. A logo is
     * drawn centred at a fifth of the width; the code then uses the highest error correction so it still reads.
     * Null when the text can't be encoded.
     */
    @JvmStatic
    fun createQrCode(text: String, width: Int, height: Int, margin: Int, logo: Bitmap?): Bitmap? {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to margin,
            EncodeHintType.ERROR_CORRECTION to if (logo != null) ErrorCorrectionLevel.H else ErrorCorrectionLevel.M
        )
        val matrix = try {
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        } catch (e: WriterException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        if (logo == null) return bitmap
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val logoWidth = width / 5f
        val logoHeight = logoWidth * logo.height / logo.width
        val left = (width - logoWidth) / 2
        val top = (height - logoHeight) / 2
        Canvas(result).drawBitmap(logo, null, RectF(left, top, left + logoWidth, top + logoHeight), null)
        return result
    }
}
