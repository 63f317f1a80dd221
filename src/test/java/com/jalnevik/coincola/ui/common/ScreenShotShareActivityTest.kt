/*
 * Opens ScreenShotShareActivity on a saved solid red PNG, using the intent MainActivity sends for
 * a new screenshot, and checks what the activity shows and how it ends. Native graphics mode gives
 * the bitmaps real pixels, so the test can read the displayed image back and decode its bottom
 * band with the ZXing QR reader. The xxhdpi qualifier fixes the screen density for the run. The
 * share sheet appears only after setup(), so the test polls for it, and dismissing the sheet must
 * finish the activity.
 */
package com.jalnevik.coincola.ui.common

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.share.ShareDialog
import com.jalnevik.coincola.lib.utils.SystemUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class ScreenShotShareActivityTest {

    /** As MainActivity opens it for a new screenshot: the shot with a footer whose QR code is the configured link, and the share sheet. */
    @Test
    fun theShotGetsTheBrandedFooterAndTheShareSheet() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppTestEnv.awaitWork(app, "config") // the start's config update brings the share links
        val shot = File(app.cacheDir, "shot.png")
        shot.outputStream().use {
            // A 540x960 ARGB_8888 bitmap filled with Color.RED. PNG is lossless, so the pixel
            // check below can expect exactly that colour.
            Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }

        val intent = ScreenShotShareActivity.createIntent(app, Uri.fromFile(shot), "screenshot", "home")
        val activity = Robolectric.buildActivity(ScreenShotShareActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s. Each pass sleeps 20 ms so work on other threads can progress, then
        // runs what was posted to the main looper. When time runs out, the check fails the test
        // with a message.
        while (ShadowDialog.getLatestDialog() !is ShareDialog) {
            check(System.currentTimeMillis() < deadline) { "no share sheet" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val shown = (activity.findViewById<ImageView>(R.id.iv_screenshot).drawable as BitmapDrawable).bitmap
        // The shown bitmap is the same size as the source and still red at the top, so the footer
        // is drawn into its bottom rows rather than added below them.
        assertEquals(540 to 960, shown.width to shown.height)
        assertEquals(Color.RED, shown.getPixel(10, 10))
        val band = SystemUtils.dip2px(80f)
        val pixels = IntArray(shown.width * band)
        // Copies only the bottom band, starting at y = height - band with a stride of one full
        // width, into the width * band array that RGBLuminanceSource reads.
        shown.getPixels(pixels, 0, shown.width, 0, shown.height - band, shown.width, band)
        // TRY_HARDER asks ZXing for a slower, more thorough search. decode throws if it finds no
        // QR code in the band, which fails the test.
        val code = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shown.width, band, pixels))), mapOf(DecodeHintType.TRY_HARDER to true)
        )
        // The screenshot link the platform config gives the English app.
        assertEquals("https://share.example/en/screenshots", code.text)

        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Dismissing the sheet, then idling so its listener runs, leaves the activity finishing.
        assertTrue(activity.isFinishing)
    }
}
