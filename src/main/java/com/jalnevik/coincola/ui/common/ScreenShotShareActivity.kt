/*
 * Shows a screenshot given by URI with a branded footer drawn over it, then opens a share dialog
 * above it. Callers build the launch intent with createIntent, which stores the image URI,
 * campaign and screen name as extras. onCreate reads them back, loads the image through Coil off
 * the main thread and passes the bitmap to drawBranding, which returns a new bitmap with the
 * footer background, slogan and a QR code drawn over its bottom. On success the result is shown,
 * an analytics event is sent if both strings are present, and the share dialog opens; dismissing
 * it finishes the activity.
 */
package com.jalnevik.coincola.ui.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.NinePatch
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.transition.Fade
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.barcodescanner.QrCodeEncoder
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.config.AppConfig2
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.utils.ShareHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.jalnevik.coincola.databinding.ScreenShotShareBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class ScreenShotShareActivity : BaseBindingActivity<ScreenShotShareBinding>() {

    companion object {

        private const val IMAGE_PATH_KEY = "image_path"

        private const val IMAGE_CAMPAIGN_KEY = "image_campaign"
        private const val IMAGE_SCREEN_NAME_KEY = "image_screen_name"

        /**
         * The three extras written here are the ones onCreate reads back under the same keys.
         */
        @JvmStatic
        fun createIntent(context: Context, imgPath: Uri, campaign: String, screenName:String): Intent {
            val intent = Intent(context, ScreenShotShareActivity::class.java)
            intent.putExtra(IMAGE_PATH_KEY, imgPath)
            intent.putExtra(IMAGE_CAMPAIGN_KEY, campaign)
            intent.putExtra(IMAGE_SCREEN_NAME_KEY, screenName)
            return intent
        }
    }

    /**
     * Both stay null when the launching intent lacks the matching extra.
     */
    private var campaign: String? = null
    private var screenName: String? = null

    // Draws the branded footer (slogan and QR code) over the bottom of the screenshot.
    private fun drawBranding(originalBitMap: Bitmap): Bitmap {
        val height = originalBitMap.height
        val width = originalBitMap.width
        val bitmap = Bitmap.createBitmap(width, height, originalBitMap.config)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(originalBitMap, 0f, 0f, null)
        val bottomImg = BitmapFactory.decodeResource(resources, R.drawable.screen_shot_bottom_background)
        val ninePatchDrawable = NinePatch(bottomImg, bottomImg.ninePatchChunk, null)
        // The background band is as tall as the decoded resource, while the slogan and QR code
        // below are centred in an 80dp band, so the two heights can differ.
        val top = height - bottomImg.height
        val bottomHeight = SystemUtils.dip2px(80f)
        ninePatchDrawable.draw(
            canvas,
            RectF(0f, top.toFloat(), width.toFloat(), height.toFloat())
        )
        val slogan = BitmapFactory.decodeResource(resources, R.drawable.slogan)
        // Centres the slogan vertically in the bottom band, e.g. height 2000, bottomHeight 240 and
        // slogan height 60 give 2000 - 240 + 90 = 1850.
        val sloganTop = height - bottomHeight + (bottomHeight - slogan.height) / 2f
        canvas.drawBitmap(slogan, SystemUtils.dip2px(16f).toFloat(), sloganTop, null)
        val icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        val zipcode = LocaleUtils.getLanguage(this)
        // The !! throws if no QR bitmap comes back; that happens inside runCatching in onCreate,
        // so it ends in onFailure.
        val mBitmap = QrCodeEncoder.createQrCode(AppConfig2.getUrl(zipcode, "screenshots").orEmpty(), 160, 160, 0, icon)!!
        val mTop = height - bottomHeight + (bottomHeight - mBitmap.height) / 2f
        // The QR code is right-aligned, with its right edge 17dp from the image's right edge.
        canvas.drawBitmap(
            mBitmap,
            (width - SystemUtils.dip2px(17f) - mBitmap.width).toFloat(),
            mTop,
            null
        )
        canvas.save()
        canvas.restore()
        return bitmap
    }

    /**
     * Only JSONException is caught here; anything else thrown by the analytics call propagates to
     * the caller.
     */
    private fun trackScreenshot(channel: String, screenName: String){
        try {
            val properties = JSONObject()
            properties.put("channel", channel)
            properties.put("screen_name", screenName)
            SensorsDataAPI.sharedInstance().track("screenshot", properties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Applies the fade animation on every finish, including the one triggered by dismissing the
     * share dialog.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.exitTransition = Fade(Fade.OUT)
        window.enterTransition = Fade(Fade.IN)

        super.onCreate(savedInstanceState)
        val imagePath =
            intent.getParcelableExtra<Uri>(IMAGE_PATH_KEY)
        campaign = intent.getStringExtra(IMAGE_CAMPAIGN_KEY)
        screenName = intent.getStringExtra(IMAGE_SCREEN_NAME_KEY)

        // With no image URI nothing is loaded and the activity stays open, showing nothing.
        if (imagePath != null) {
            lifecycleScope.launch {
                // Loading and drawBranding both run on the IO dispatcher inside runCatching, so
                // any exception becomes a failed Result.
                val bitmapResult = withContext(Dispatchers.IO) {
                    runCatching {
                        // Hardware bitmaps cannot be drawn into a software Canvas, so hardware
                        // bitmaps are turned off for the bitmap drawBranding draws from.
                        val imageRequest = ImageRequest.Builder(this@ScreenShotShareActivity)
                            .data(imagePath)
                            .allowHardware(false)
                            .build()
                        // A drawable that is not a BitmapDrawable fails the cast, and a null
                        // drawable hits the throw; both end in onFailure.
                        val bitmap =
                            (Coil.imageLoader(this@ScreenShotShareActivity).execute(imageRequest).drawable as BitmapDrawable?)?.bitmap
                                ?: throw Throwable()
                        drawBranding(bitmap)
                    }
                }
                // This runs back on the main thread, since lifecycleScope launches on the main
                // dispatcher.
                bitmapResult.onSuccess { bitmap ->
                    getBinding().ivScreenshot.setImageBitmap(bitmap)
                    // Tracking needs both extras; if either is missing the event is skipped but
                    // sharing still goes ahead.
                    campaign?.let { channel ->
                        screenName?.let { name ->
                            trackScreenshot(channel, name)
                        }
                    }
                    ShareHelper.showShareDialog(this@ScreenShotShareActivity, campaign, screenName, Bitmap.createBitmap(bitmap)).also { dialog->
                        dialog.window!!.setDimAmount(0f)
                        // Closing the share dialog in any way ends the activity.
                        dialog.setOnDismissListener {
                            finish()
                        }
                    }
                }
                // On failure the error is only logged; no dialog is shown and the activity stays
                // open.
                bitmapResult.onFailure {
                    Logger.w("ScreenShotShareActivity", it.localizedMessage)
                }
            }
        }
    }

}
