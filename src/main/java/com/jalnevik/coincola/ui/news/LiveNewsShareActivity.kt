/*
 * Shows one live news item and lets the user share it as an image. onCreate fills the title,
 * content, source and time views, then builds a QR code for the news share URL off the main
 * thread. When the QR code arrives it is placed in the layout, and a one-shot layout listener
 * waits for the next layout pass. That pass captures the content area as a bitmap and opens the
 * share dialog. Dismissing the dialog finishes the activity with a fade.
 */
package com.jalnevik.coincola.ui.news

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.transition.Fade
import android.view.View
import android.widget.ImageView

import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.news.LiveNewsBean
import com.jalnevik.coincola.lib.barcodescanner.QrCodeEncoder
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.config.AppConfig2
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.SimpleSingleCallback
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.utils.ShareHelper

import com.jalnevik.coincola.databinding.ActivityLiveNewsShareBinding

import io.reactivex.Single

class LiveNewsShareActivity : BaseBindingActivity<ActivityLiveNewsShareBinding>() {

    companion object {
        /**
         * The same key writes the extra in createIntent and reads it in onCreate, so the activity
         * must be started through createIntent to get a bean.
         */
        private const val liveNewsExtraKey = "LiveNewsBean"

        fun createIntent(context: Context, liveNewsBean: LiveNewsBean): Intent {
            return Intent(context, LiveNewsShareActivity::class.java).apply {
                putExtra(liveNewsExtraKey, liveNewsBean)
            }
        }
    }

    /**
     * Stays null when the intent has no bean, and then onCreate fills no views and never builds
     * the QR code or the share dialog.
     */
    private var newsBean: LiveNewsBean? = null
    /**
     * Weekday names from R.array.week, indexed by TimeUtil.getDayOfWeek minus one.
     */
    private lateinit var weeks: Array<String>

    // Captures the content view as a bitmap scaled to the screen width.
    private fun renderViewBitmap(): Bitmap {
        binding.llContent.isDrawingCacheEnabled = true
        binding.llContent.buildDrawingCache()
        val martix = Matrix()
        // For example, a 1080-pixel screen and a 720-pixel-wide content view give a scale of 1.5,
        // so the shared image is 1.5 times larger in each dimension.
        val scale =
            SystemUtils.getScreenDisplayWidth(this@LiveNewsShareActivity).toFloat() / binding.llContent.width
        martix.postScale(scale, scale)

        val drawingCache = binding.llContent.drawingCache
        val bitmap: Bitmap
        // With no drawing cache, the view is drawn by hand into a new RGB_565 bitmap of its
        // current size.
        if (drawingCache == null) {
            bitmap = Bitmap.createBitmap(binding.llContent.width, binding.llContent.height, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            binding.llContent.draw(canvas)
        } else {
            // The cache is copied before it is recycled, so the returned image does not depend on
            // the view's cache.
            bitmap = Bitmap.createBitmap(drawingCache)
            drawingCache.recycle()
        }
        // Makes a filtered, scaled copy. The unscaled bitmap is recycled below, so only this copy
        // survives.
        val darkBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, martix, true)
        binding.llContent.destroyDrawingCache()
        binding.llContent.isDrawingCacheEnabled = false
        bitmap.recycle()
        return darkBitmap
    }

    // Renders and shares the content once it has been laid out again.
    private fun waitForLayout() {
        binding.llContent.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Removing the listener first means later layouts do not capture the view or open
                // the dialog again.
                binding.llContent.removeOnLayoutChangeListener(this)
                val bitmap = renderViewBitmap()
                showShareDialog(bitmap)
            }
        })
    }

    private fun showShareDialog(bitmap: Bitmap) {
        val dialog = ShareHelper.showShareDialog(this, "brief", "brief", bitmap)
        // A dim amount of zero leaves the news content behind the dialog undimmed.
        dialog.window?.setDimAmount(0f)
        // The activity lasts only as long as the share dialog.
        dialog.setOnDismissListener {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so the fade replaces the default closing animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        window.exitTransition = Fade(Fade.OUT)
        window.enterTransition = Fade(Fade.IN)
        super.onCreate(savedInstanceState)

        val view = findViewById<ImageView>(R.id.iv_qrcode)
        weeks = resources.getStringArray(R.array.week)
        newsBean = intent.getParcelableExtra(liveNewsExtraKey)
        newsBean?.let {bean->
            binding.tvTitle.text = bean.title
            binding.tvContent.text = bean.content

            binding.tvSource.text = getString(R.string.news_source, bean.source)

            // The weekday is looked up by subtracting one, so a getDayOfWeek result of 1 selects
            // weeks[0].
            binding.tvTime.text =
                TimeUtil.format(bean.created, "yyyy年MM月dd HH:mm") + " " + weeks[TimeUtil.getDayOfWeek(
                    bean.created
                ) - 1]

            // Encodes the news URL for the current language and country as a 160×160 QR code with
            // the launcher icon as its logo. If either !! throws, onSuccess is never reached and
            // no share dialog opens.
            Single.create<Bitmap> {
                val logo = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
                val lang = LocaleUtils.getLanguageCountry(this@LiveNewsShareActivity)
                val shareUrl = AppConfig2.getUrl(lang, "news")
                val qrcode = QrCodeEncoder.createQrCode(shareUrl!!, 160, 160, 0, logo)
                it.onSuccess(qrcode!!)
            }
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindToLifecycle())
                .subscribe(object : SimpleSingleCallback<Bitmap>() {
                    override fun onSuccess(bitmap: Bitmap) {
                        view.setImageBitmap(bitmap)
                        // Setting the image triggers a new layout. Registering the listener here
                        // makes the capture include the QR code.
                        waitForLayout()
                    }
                })
        }
    }

}
