/*
 * Shows the red packet the user just sent and lets them share it either as a link or as a poster
 * image. The SendRedPacketResponse arrives as an intent extra, and readResponseFromIntent must run
 * first because every theme builder reads it. buildThemes then produces one theme for type 1 and
 * five themes for any other type. initView renders a QR code for the packet URL on a background
 * dispatcher, stores that bitmap in every theme, and only then creates the looping pager and wires
 * both buttons. Poster sharing draws the selected theme's share layout into a new bitmap, which
 * shareBitmap holds until onDestroy.
 */
package com.jalnevik.coincola.ui.redpacket

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.redpacket.RedPacketThemeBean
import com.jalnevik.coincola.bean.redpacket.RedPacketType
import com.jalnevik.coincola.bean.redpacket.ViewParams
import com.jalnevik.coincola.lib.barcodescanner.QrCodeEncoder
import com.jalnevik.coincola.model.network.retrofit.response.redpacket.SendRedPacketResponse
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.PagerDepthTransformer
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.utils.ShareHelper

import com.jalnevik.coincola.databinding.ActivityShareRedPacketBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.jalnevik.coincola.ui.redpacket.adapter.RedPacketThemeAdapter

import java.math.BigDecimal

/**
 * Its lateinit fields are filled in a fixed order: the response and themes in onCreate, and the
 * adapter only after the QR coroutine has finished.
 */
class ShareRedPacketActivity : BaseBindingActivity<ActivityShareRedPacketBinding>() {
    /**
     * This is the pager order. The adapter receives this same list, and the click handlers index
     * into it with the adapter's real position, so its order must not change after setupViewPager.
     */
    private lateinit var redPacketThemes: ArrayList<RedPacketThemeBean>
    /**
     * Created in setupViewPager inside the initView coroutine. The button listeners that read it
     * are attached right after, so no click can reach it while it is uninitialized.
     */
    private lateinit var redPacketThemeAdapter: RedPacketThemeAdapter
    /**
     * Read from the intent in readResponseFromIntent. Every build*Theme method and initView
     * dereference it, so they fail if called earlier.
     */
    private lateinit var sendRedPacketResponse: SendRedPacketResponse
    /**
     * The last composed poster. shareImage writes it on Dispatchers.Default, reads it back on the
     * main thread after withContext returns, and onDestroy recycles it.
     */
    private var shareBitmap: Bitmap? = null

    companion object {
        /**
         * Extra key shared by newIntent and readResponseFromIntent. If the two differ, the extra
         * reads back as null and the !! throws.
         */
        private const val RESPONSE_EXTRA_KEY = "SendRedPacketResponse"
        /**
         * Width and height in pixels of the generated QR bitmap. createRedPacketShareBitmap scales
         * it into whatever rectangle qrImageParams describes.
         */
        private const val QR_CODE_SIZE = 300

        /**
         * Puts the response under RESPONSE_EXTRA_KEY. readResponseFromIntent reads it back with
         * getParcelableExtra and throws if it is absent, so callers should start the screen with
         * this intent.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            sendRedPacketResponse: SendRedPacketResponse
        ): Intent {
            val intent = Intent(context, ShareRedPacketActivity::class.java)
            intent.putExtra(RESPONSE_EXTRA_KEY, sendRedPacketResponse)
            return intent
        }
    }

    /**
     * The single theme used for type 1 packets. It reuses the gxfc2019 name, drawables and QR
     * placement, but its description states the quantity and currency, and it adds a wishes line
     * filled by assignCCQuantity. Share coordinates are in pixels of the share background, because
     * createRedPacketShareBitmap draws on a canvas the size of that image; the thumbnail values
     * are not drawn in this file.
     */
    private fun buildQuantityTheme(): RedPacketThemeBean {
        val redPacketThemeBean = RedPacketThemeBean()
        redPacketThemeBean.name = "gxfc2019"
        redPacketThemeBean.title = getString(R.string.red_packet_greetings_default)
        redPacketThemeBean.description = getString(
            R.string.red_packet_share_title_cc,
            sendRedPacketResponse.quantity,
            sendRedPacketResponse.crypto_currency
        )
        val thumbnailTheme = RedPacketThemeBean.Theme()
        thumbnailTheme.themeParams = ViewParams()
        thumbnailTheme.themeParams.imageRes = R.drawable.red_packet_theme_1
        thumbnailTheme.qrImageParams = ViewParams(102f, 312f, 178f, 388f)
        thumbnailTheme.qrImageParams.backgroundColor =
            ContextCompat.getColor(this, R.color.white)
        thumbnailTheme.fromTextParams = ViewParams(0f, 103f)
        thumbnailTheme.fromTextParams.text =
            getString(R.string.red_packet_from, sendRedPacketResponse.name)
        thumbnailTheme.fromTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_3)
        thumbnailTheme.fromTextParams.textSize = 15
        thumbnailTheme.wishesTextParams = ViewParams(0f, 276f)
        // The wishes line shows the formatted amount and currency instead of the sender's wishes.
        assignCCQuantity(thumbnailTheme.wishesTextParams)
        thumbnailTheme.wishesTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_6)
        thumbnailTheme.wishesTextParams.textSize = 15
        thumbnailTheme.scanTextParams = ViewParams(0f, 0f)
        redPacketThemeBean.thumbnailTheme = thumbnailTheme
        val shareTheme = RedPacketThemeBean.Theme()
        shareTheme.themeParams = ViewParams()
        shareTheme.themeParams.imageRes = R.drawable.red_packet_theme_share_1
        shareTheme.qrImageParams = ViewParams(405f, 1350f, 675f, 1620f)
        // White backdrop. createRedPacketShareBitmap paints a rounded rectangle behind the QR only
        // when backgroundColor is nonzero.
        shareTheme.qrImageParams.backgroundColor =
            ContextCompat.getColor(this, R.color.white)
        // This line has no positive left or right, so createRedPacketShareBitmap centres it on the
        // bitmap's middle column and uses the given value as its top.
        shareTheme.fromTextParams = ViewParams(0f, 525f)
        shareTheme.fromTextParams.text =
            getString(R.string.red_packet_from, sendRedPacketResponse.name)
        shareTheme.fromTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_3)
        shareTheme.fromTextParams.textSize = 60
        shareTheme.wishesTextParams = ViewParams(0f, 1220f)
        assignCCQuantity(shareTheme.wishesTextParams)
        shareTheme.wishesTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_3)
        // Text sizes are passed straight to TextPaint.textSize, so 68 means 68 pixels of the share
        // background, not scaled units.
        shareTheme.wishesTextParams.textSize = 68
        // The scan tip is the first entry in shareImage's text array, so it is drawn before the
        // from and wishes lines.
        shareTheme.scanTextParams = ViewParams(0f, 1648f)
        shareTheme.scanTextParams.text = getString(R.string.red_packet_scan_code_tip)
        shareTheme.scanTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_6)
        shareTheme.scanTextParams.textSize = 44
        redPacketThemeBean.shareTheme = shareTheme
        return redPacketThemeBean
    }

    /**
     * The gift theme comes first for non-type-1 packets. It assigns no wishesTextParams; if that
     * field stays null, the poster loop skips it, leaving the sender line, the scan tip and the QR
     * on the gift background.
     */
    private fun buildGift2023Theme(): RedPacketThemeBean {
        val redPacketThemeBean = RedPacketThemeBean()
        redPacketThemeBean.name = "gift2023"
        redPacketThemeBean.title = getString(R.string.red_packet_greetings_default)
        redPacketThemeBean.description = getString(R.string.red_packet_theme_description)

        val thumbnailTheme = RedPacketThemeBean.Theme()
        thumbnailTheme.themeParams = ViewParams().apply {
            imageRes = R.drawable.red_packet_theme_gift
        }
        thumbnailTheme.qrImageParams = ViewParams(102f, 274f, 178f, 350f).apply {
            backgroundColor = ContextCompat.getColor(this@ShareRedPacketActivity, R.color.white)
        }
        thumbnailTheme.fromTextParams = ViewParams(0f, 227f).apply {
            text = getString(R.string.red_packet_from, sendRedPacketResponse.name)
            textColor = ContextCompat.getColor(this@ShareRedPacketActivity, R.color.yellow_3)
            textSize = 18
        }
        thumbnailTheme.scanTextParams = ViewParams(0f, 388f).apply {
            text = getString(R.string.red_packet_scan_code_tip)
            textColor = ContextCompat.getColor(this@ShareRedPacketActivity, R.color.yellow_6)
            textSize = 12
        }
        redPacketThemeBean.thumbnailTheme = thumbnailTheme


        val shareTheme = RedPacketThemeBean.Theme()
        shareTheme.themeParams = ViewParams().apply {
            imageRes = R.drawable.red_packet_theme_gift_share
        }
        shareTheme.qrImageParams = ViewParams(393f, 1274f, 688f, 1569f).apply {
            backgroundColor = ContextCompat.getColor(this@ShareRedPacketActivity, R.color.white)
        }
        shareTheme.fromTextParams = ViewParams(0f, 1056f).apply {
            text = getString(R.string.red_packet_from, sendRedPacketResponse.name)
            textColor = ContextCompat.getColor(this@ShareRedPacketActivity, R.color.yellow_3)
            textSize = 70
        }
        shareTheme.scanTextParams = ViewParams(0f, 1625f).apply {
            text = getString(R.string.red_packet_scan_code_tip)
            textColor = ContextCompat.getColor(this@ShareRedPacketActivity, R.color.yellow_6)
            textSize = 46
        }
        redPacketThemeBean.shareTheme = shareTheme
        return redPacketThemeBean
    }

    /**
     * Writes "quantity currency" text through R.string.red_packet_cc after normalizing the amount.
     * stripTrailingZeros drops trailing zeros and toPlainString avoids exponent form, so "12.5000"
     * becomes "12.5" and "100.00" becomes "100" rather than "1E+2". Any value BigDecimal rejects
     * leaves the fallback "0".
     */
    private fun assignCCQuantity(textParams: ViewParams) {
        var realQuantityString = "0"
        try {
            val realQuantity = BigDecimal(sendRedPacketResponse.quantity).stripTrailingZeros()
            realQuantityString = realQuantity.toPlainString()
        } catch (e: Exception) {
            // ignored
        }
        textParams.text = getString(
            R.string.red_packet_cc,
            realQuantityString,
            sendRedPacketResponse.crypto_currency
        )
    }

    /**
     * Uses the same drawables, QR boxes and sender line as the quantity theme, but has no wishes
     * line and uses the generic description. It is the second page for non-type-1 packets.
     */
    private fun buildGxfc2019Theme(): RedPacketThemeBean {
        val redPacketThemeBean = RedPacketThemeBean()
        redPacketThemeBean.name = "gxfc2019"
        redPacketThemeBean.title = getString(R.string.red_packet_greetings_default)
        redPacketThemeBean.description = getString(R.string.red_packet_theme_description)
        val thumbnailTheme = RedPacketThemeBean.Theme()
        thumbnailTheme.themeParams = ViewParams()
        thumbnailTheme.themeParams.imageRes = R.drawable.red_packet_theme_1
        thumbnailTheme.qrImageParams = ViewParams(102f, 312f, 178f, 388f)
        thumbnailTheme.qrImageParams.backgroundColor =
            ContextCompat.getColor(this, R.color.white)
        thumbnailTheme.fromTextParams = ViewParams(0f, 103f)
        thumbnailTheme.fromTextParams.text =
            getString(R.string.red_packet_from, sendRedPacketResponse.name)
        thumbnailTheme.fromTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_3)
        thumbnailTheme.fromTextParams.textSize = 15
        thumbnailTheme.scanTextParams = ViewParams(0f, 0f)
        redPacketThemeBean.thumbnailTheme = thumbnailTheme
        val shareTheme = RedPacketThemeBean.Theme()
        shareTheme.themeParams = ViewParams()
        shareTheme.themeParams.imageRes = R.drawable.red_packet_theme_share_1
        shareTheme.qrImageParams = ViewParams(405f, 1350f, 675f, 1620f)
        shareTheme.qrImageParams.backgroundColor =
            ContextCompat.getColor(this, R.color.white)
        shareTheme.fromTextParams = ViewParams(0f, 525f)
        shareTheme.fromTextParams.text =
            getString(R.string.red_packet_from, sendRedPacketResponse.name)
        shareTheme.fromTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_3)
        shareTheme.fromTextParams.textSize = 60
        shareTheme.scanTextParams = ViewParams(0f, 1648f)
        shareTheme.scanTextParams.text = getString(R.string.red_packet_scan_code_tip)
        shareTheme.scanTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_6)
        shareTheme.scanTextParams.textSize = 44
        redPacketThemeBean.shareTheme = shareTheme
        return redPacketThemeBean
    }

    /**
     * The third page. It uses a yellow QR backdrop instead of white and shows the sender's own
     * wishes below the from line, at 74 px on the poster.
     */
    private fun buildCsd2019Theme(): RedPacketThemeBean {
        val redPacketThemeBean = RedPacketThemeBean()
        redPacketThemeBean.name = "csd2019"
        redPacketThemeBean.title = getString(R.string.red_packet_theme_title)
        redPacketThemeBean.description = getString(R.string.red_packet_theme_description)
        val thumbnailTheme = RedPacketThemeBean.Theme()
        thumbnailTheme.themeParams = ViewParams()
        thumbnailTheme.themeParams.imageRes = R.drawable.red_packet_theme_2
        thumbnailTheme.qrImageParams = ViewParams(102f, 331f, 178f, 407f)
        thumbnailTheme.qrImageParams.backgroundColor =
            ContextCompat.getColor(this, R.color.yellow_6)
        thumbnailTheme.fromTextParams = ViewParams(0f, 274f)
        thumbnailTheme.fromTextParams.text =
            getString(R.string.red_packet_from, sendRedPacketResponse.name)
        thumbnailTheme.fromTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_3)
        thumbnailTheme.fromTextParams.textSize = 15
        thumbnailTheme.wishesTextParams = ViewParams(0f, 296f)
        thumbnailTheme.wishesTextParams.text = sendRedPacketResponse.wishes
        thumbnailTheme.wishesTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_6)
        thumbnailTheme.wishesTextParams.textSize = 18
        thumbnailTheme.scanTextParams = ViewParams(0f, 0f)
        redPacketThemeBean.thumbnailTheme = thumbnailTheme
        val shareTheme = RedPacketThemeBean.Theme()
        shareTheme.themeParams = ViewParams()
        shareTheme.themeParams.imageRes = R.drawable.red_packet_theme_share_2
        shareTheme.qrImageParams = ViewParams(405f, 1440f, 675f, 1710f)
        shareTheme.qrImageParams.backgroundColor =
            ContextCompat.getColor(this, R.color.yellow_6)
        shareTheme.fromTextParams = ViewParams(0f, 1195f)
        shareTheme.fromTextParams.text =
            getString(R.string.red_packet_from, sendRedPacketResponse.name)
        shareTheme.fromTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_7)
        shareTheme.fromTextParams.textSize = 56
        shareTheme.wishesTextParams = ViewParams(0f, 1283f)
        shareTheme.wishesTextParams.text = sendRedPacketResponse.wishes
        shareTheme.wishesTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_6)
        shareTheme.wishesTextParams.textSize = 74
        shareTheme.scanTextParams = ViewParams(0f, 1738f)
        shareTheme.scanTextParams.text = getString(R.string.red_packet_scan_code_tip)
        shareTheme.scanTextParams.textColor =
            ContextCompat.getColor(this, R.color.yellow_6)
        shareTheme.scanTextParams.textSize = 44
        redPacketThemeBean.shareTheme = shareTheme
        return redPacketThemeBean
    }

    /**
     * The fourth page. It has no from or scan text, so the sender's wishes are the only text
     * drawn, and the QR backdrop is red.
     */
    private fun buildSmlhb2019Theme(): RedPacketThemeBean {
        val redPacketThemeBean = RedPacketThemeBean()
        redPacketThemeBean.name = "smlhb2019"
        redPacketThemeBean.title = getString(R.string.red_packet_theme_title_2)
        redPacketThemeBean.description = getString(R.string.red_packet_theme_description)
        val thumbnailTheme = RedPacketThemeBean.Theme()
        thumbnailTheme.themeParams = ViewParams()
        thumbnailTheme.themeParams.imageRes = R.drawable.red_packet_theme_3
        thumbnailTheme.qrImageParams = ViewParams(110f, 288f, 164f, 343f)
        thumbnailTheme.qrImageParams.backgroundColor =
            ContextCompat.getColor(this, R.color.red_10)
        thumbnailTheme.wishesTextParams = ViewParams(0f, 82f)
        thumbnailTheme.wishesTextParams.text = sendRedPacketResponse.wishes
        thumbnailTheme.wishesTextParams.textColor =
            ContextCompat.getColor(this, R.color.blue_13)
        thumbnailTheme.wishesTextParams.textSize = 15
        redPacketThemeBean.thumbnailTheme = thumbnailTheme
        val shareTheme = RedPacketThemeBean.Theme()
        shareTheme.themeParams = ViewParams()
        shareTheme.themeParams.imageRes = R.drawable.red_packet_theme_share_3
        shareTheme.qrImageParams = ViewParams(430f, 1212f, 650f, 1432f)
        shareTheme.qrImageParams.backgroundColor =
            ContextCompat.getColor(this, R.color.red_10)
        shareTheme.wishesTextParams = ViewParams(0f, 360f)
        shareTheme.wishesTextParams.text = sendRedPacketResponse.wishes
        shareTheme.wishesTextParams.textColor =
            ContextCompat.getColor(this, R.color.blue_13)
        shareTheme.wishesTextParams.textSize = 68
        redPacketThemeBean.shareTheme = shareTheme
        return redPacketThemeBean
    }

    /**
     * The fifth page. Its QR params get no backgroundColor here, so no backdrop is drawn if that
     * field keeps a zero default. The from line holds the bare name rather than the from template.
     * When left is zero and right is positive, the drawing code right-aligns a line so that it
     * ends at right.
     */
    private fun buildQrj2019Theme(): RedPacketThemeBean {
        val redPacketThemeBean = RedPacketThemeBean()
        redPacketThemeBean.name = "qrj2019"
        redPacketThemeBean.title = getString(R.string.red_packet_theme_title_3)
        redPacketThemeBean.description = getString(R.string.red_packet_theme_description)
        val thumbnailTheme = RedPacketThemeBean.Theme()
        thumbnailTheme.themeParams = ViewParams()
        thumbnailTheme.themeParams.imageRes = R.drawable.red_packet_theme_4
        thumbnailTheme.qrImageParams = ViewParams(197f, 320f, 252f, 375f)
        thumbnailTheme.fromTextParams = ViewParams(0f, 245f, 265f, 0f)
        thumbnailTheme.fromTextParams.text = sendRedPacketResponse.name
        thumbnailTheme.fromTextParams.textColor =
            ContextCompat.getColor(this, R.color.red_11)
        thumbnailTheme.fromTextParams.textSize = 15
        redPacketThemeBean.thumbnailTheme = thumbnailTheme
        val shareTheme = RedPacketThemeBean.Theme()
        shareTheme.themeParams = ViewParams()
        shareTheme.themeParams.imageRes = R.drawable.red_packet_theme_share_4
        shareTheme.qrImageParams = ViewParams(748f, 1420f, 958f, 1630f)
        shareTheme.fromTextParams = ViewParams(0f, 1046f, 1010f, 0f)
        shareTheme.fromTextParams.text = sendRedPacketResponse.name
        shareTheme.fromTextParams.textColor =
            ContextCompat.getColor(this, R.color.red_11)
        shareTheme.fromTextParams.textSize = 60
        redPacketThemeBean.shareTheme = shareTheme
        return redPacketThemeBean
    }

    /**
     * Composes a poster, or returns null when no background can be obtained. The background comes
     * from imageUrl through Coil if that is set, otherwise from the drawable resource, and it is
     * copied onto a new bitmap of the same size and config. The QR backdrop, the QR image and each
     * non-null text line are then drawn in that order, so later items paint over earlier ones. It
     * is called inside a Default-dispatcher block in shareImage, and the Coil call suspends.
     */
    private suspend fun createRedPacketShareBitmap(
        context: Context,
        themeParams: ViewParams,
        qrBitmapParams: ViewParams,
        textParams: Array<ViewParams?>,
    ): Bitmap? {

        // A nonempty imageUrl takes precedence over imageRes. If the loader returns no drawable,
        // the background is null.
        val backgroundBitmap: Bitmap? = if (!TextUtils.isEmpty(themeParams.imageUrl)) {
            val request =
                ImageRequest.Builder(context).data(themeParams.imageUrl).build()
            val drawable =
                Coil.imageLoader(context).execute(request).drawable as BitmapDrawable?
            drawable?.bitmap
        } else if (themeParams.imageRes > 0) {
            // openRawResource streams the resource file as stored, and decodeStream without
            // options applies no density scaling, so theme coordinates match the image's native
            // pixel size. use closes the stream.
            resources.openRawResource(themeParams.imageRes).use { BitmapFactory.decodeStream(it) }

        } else {
            null
        }

        if (backgroundBitmap == null) {
            return null
        }

        val height = backgroundBitmap.height
        val width = backgroundBitmap.width
        // A new bitmap is needed because the loaded background may be immutable, and a Canvas
        // needs a mutable target.
        val bitmap = Bitmap.createBitmap(width, height, backgroundBitmap.config)
        val canvas = Canvas(bitmap)

        // use image as background
        canvas.drawBitmap(backgroundBitmap, 0f, 0f, null)

        // A zero colour means no backdrop. The rounded rectangle extends 16 px beyond the QR box
        // on each side, with 10 px corner radii. For example, a box with left 405 and right 675
        // gets a backdrop from 389 to 691.
        if (qrBitmapParams.backgroundColor != 0) {
            // background for qr bitmap
            val backgroundPaint = Paint()
            backgroundPaint.color = qrBitmapParams.backgroundColor
            backgroundPaint.style = Paint.Style.FILL_AND_STROKE
            canvas.drawRoundRect(
                RectF(
                    qrBitmapParams.left - 16,
                    qrBitmapParams.top - 16,
                    qrBitmapParams.right + 16,
                    qrBitmapParams.bottom + 16
                ),
                10f,
                10f,
                backgroundPaint
            )
        }

        // draw qr code
        val imageRect = RectF(
            qrBitmapParams.left,
            qrBitmapParams.top,
            qrBitmapParams.right,
            qrBitmapParams.bottom
        )
        val imagePaint = Paint()
        // A null source rect means the whole QR bitmap is stretched or shrunk to fill imageRect.
        canvas.drawBitmap(qrBitmapParams.imageData, null, imageRect, imagePaint)

        // draw texts
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        val bounds = Rect()
        // Null entries stand for text lines a theme does not define, and they are skipped.
        for (paramsNull in textParams) {
            if (paramsNull == null) {
                continue
            }
            var textLeft: Float
            // The alignment is chosen as follows. A positive left gives left alignment starting at
            // left. Otherwise a positive right gives right alignment ending at right. Otherwise
            // the line is centred on width shr 1, for example 540 on an image 1080 wide.
            if (paramsNull.left > 0) {
                textPaint.textAlign = Paint.Align.LEFT
                textLeft = paramsNull.left
            } else if (paramsNull.right > 0) {
                textPaint.textAlign = Paint.Align.RIGHT
                textLeft = paramsNull.right
            } else { // default center
                textPaint.textAlign = Paint.Align.CENTER
                textLeft = (width shr 1).toFloat()
            }

            textPaint.color = paramsNull.textColor
            textPaint.textSize = paramsNull.textSize.toFloat()

            // shorten the text until it fits within the bitmap width
            val strLen: Int = paramsNull.text.length
            var end = strLen
            // Tries prefixes from the full text downward and stops at the first whose measured
            // width is at most width - 40, for example 1040 on an image 1080 wide. If nothing
            // fits, the loop ends with end = 1 and only one character is drawn. Empty text never
            // enters the loop, leaves end at 0 and draws nothing.
            for (i in 0 until strLen) {
                end = strLen - i
                textPaint.getTextBounds(paramsNull.text, 0, end, bounds)
                if (bounds.width() <= width - 40) {
                    break
                }
            }
            // The baseline is top plus the measured height of the chosen prefix, so top works
            // roughly as the upper edge of the glyphs rather than as the baseline.
            canvas.drawText(
                paramsNull.text,
                0,
                end,
                textLeft,
                paramsNull.top + bounds.height(),
                textPaint
            )
        }
        canvas.save()
        canvas.restore()
        return bitmap
    }

    /**
     * Throws through !! if the extra is missing. The themes are built immediately because they
     * embed strings from the response.
     */
    private fun readResponseFromIntent() {
        sendRedPacketResponse = intent.getParcelableExtra(RESPONSE_EXTRA_KEY)!!
        redPacketThemes = buildThemes(sendRedPacketResponse.type)
    }

    /**
     * The QR encoding runs on Dispatchers.Default. setupViewPager and the listener wiring run only
     * after withContext returns, so the buttons do nothing until the pager exists. The tip text
     * below is set without waiting for that coroutine to finish.
     */
    private fun initView() {
        lifecycleScope.launch {
            withContext(Dispatchers.Default) {
                // With no URL the QR step is skipped and the themes keep whatever imageData they
                // already had, but the pager and buttons are still set up.
                if (sendRedPacketResponse.url.isNullOrEmpty()) {
                    return@withContext
                }
                // generate qrcode
                val bitmap = QrCodeEncoder.createQrCode(
                    sendRedPacketResponse.url,
                    QR_CODE_SIZE,
                    QR_CODE_SIZE, 0, null
                )
                // One QR bitmap is shared by both the thumbnail and the share layout of every
                // theme.
                for (themeBean in redPacketThemes) {
                    themeBean.thumbnailTheme.qrImageParams.imageData = bitmap
                    themeBean.shareTheme.qrImageParams.imageData = bitmap
                }
            }
            setupViewPager()
            binding.shareLinkButton.setOnClickListener(::onShareClick)
            binding.sharePosterButton.setOnClickListener(::onPosterClick)
        }
        // The type 1 tip names the sender, quantity and currency. Other types give the quantity,
        // currency and packet count.
        if (sendRedPacketResponse.type == 1) {
            binding.shareTipText.text = getString(
                R.string.red_packet_share_tip_cc,
                sendRedPacketResponse.name,
                sendRedPacketResponse.quantity,
                sendRedPacketResponse.crypto_currency
            )
        } else {
            binding.shareTipText.text = getString(
                R.string.red_packet_share_tip,
                sendRedPacketResponse.quantity,
                sendRedPacketResponse.crypto_currency,
                sendRedPacketResponse.number
            )
        }
    }

    /**
     * Link sharing uses the title and description of the theme under the current page, plus the
     * response's name and URL. getRealPosition turns the looping pager position into an index into
     * redPacketThemes.
     */
    private fun onShareClick(view: View) {
        val index = redPacketThemeAdapter.getRealPosition(binding.themePager.currentItem)
        val redPacketThemeBean = redPacketThemes[index]
        val nickName: String = sendRedPacketResponse.name
        val redPacketUrl: String = sendRedPacketResponse.url
        var packetTitle: String? = redPacketThemeBean.title
        val packetDesc: String? = redPacketThemeBean.description
        val packetContent = "#示例应用让红包飞#"
        ShareHelper.shareLink(
            this, "redpacket",
            nickName, redPacketUrl, packetTitle, packetDesc, packetContent,
            R.drawable.red_packet_share_icon
        )
        // Logged right after ShareHelper.shareLink is called; nothing here checks the outcome of
        // the share.
        EventTracker.track("link", "redpacket")
    }

    private fun onPosterClick(view: View) {
        shareImage()
    }

    /**
     * Starts the pager on a large position, the loop center point. 150 - 150 % realCount is always
     * a multiple of realCount: 150 for five themes or one, and 148 for four. The negative 20 dp
     * margin makes neighbouring pages overlap. offscreenPageLimit 5 keeps up to five pages on each
     * side attached.
     */
    private fun setupViewPager() {
        redPacketThemeAdapter =
            RedPacketThemeAdapter(this, redPacketThemes)
        redPacketThemeAdapter.setThemes(redPacketThemes)
        binding.themePager.setAdapter(redPacketThemeAdapter)
        binding.themePager.offscreenPageLimit = 5
        if (redPacketThemeAdapter.realCount > 0) {
            // loop center point
            val centerIndex = 150 - 150 % redPacketThemeAdapter.realCount
            binding.themePager.currentItem = centerIndex
        }
        binding.themePager.setPageTransformer(true, PagerDepthTransformer())
        binding.themePager.pageMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, -20f,
            resources.displayMetrics
        ).toInt()
    }

    /**
     * The list order is the pager order. Type 1 gets only the quantity theme; any other value gets
     * five themes, with gift2023 first.
     */
    private fun buildThemes(@RedPacketType type: Int): ArrayList<RedPacketThemeBean> {
        val redPacketThemes = ArrayList<RedPacketThemeBean>()
        if (type == 1) {
            redPacketThemes.add(buildQuantityTheme())
        } else { // 其他类型
            redPacketThemes.run {
                add(buildGift2023Theme())
                add(buildGxfc2019Theme())
                add(buildCsd2019Theme())
                add(buildSmlhb2019Theme())
                add(buildQrj2019Theme())
            }
        }
        return redPacketThemes
    }

    /**
     * Shows the loading dialog, builds the poster off the main thread for the theme under the
     * current page, then dismisses the dialog whether or not a bitmap came back. A null bitmap
     * shares nothing. Otherwise type 1 packets share and are tracked under redpacket_act, and all
     * other types under redpacket.
     */
    private fun shareImage() {
        lifecycleScope.launch {
            showLoadingDialog()
            val index = redPacketThemeAdapter.getRealPosition(binding.themePager.currentItem)
            val redPacketThemeBean = redPacketThemes[index]
            withContext(Dispatchers.Default) {
                shareBitmap = createRedPacketShareBitmap(
                    this@ShareRedPacketActivity,
                    redPacketThemeBean.shareTheme.themeParams,
                    redPacketThemeBean.shareTheme.qrImageParams,
                    arrayOf(
                        redPacketThemeBean.shareTheme.scanTextParams,
                        redPacketThemeBean.shareTheme.fromTextParams,
                        redPacketThemeBean.shareTheme.wishesTextParams
                    )
                )
            }
            dismissLoadingDialog()
            // Copied to a local val so that the null check smart-casts, since the field is a
            // mutable var.
            val bitmap = shareBitmap
            if (bitmap != null) {
                val name: String = redPacketThemeBean.name
                val text = "#示例应用让红包飞#"
                if (sendRedPacketResponse.type == 1) {
                    ShareHelper.sharePoster(
                        this@ShareRedPacketActivity,
                        "redpacket_act",
                        name,
                        sendRedPacketResponse.wishes,
                        text,
                        bitmap
                    )
                    EventTracker.track("poster", "redpacket_act")
                } else {
                    ShareHelper.sharePoster(
                        this@ShareRedPacketActivity,
                        "redpacket",
                        name,
                        sendRedPacketResponse.wishes,
                        text,
                        bitmap
                    )
                    EventTracker.track("poster", "redpacket")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // readResponseFromIntent must come before initView, which reads sendRedPacketResponse and
        // redPacketThemes.
        readResponseFromIntent()
        initView()
    }

    override fun onDestroy() {
        // Frees the pixels of the last composed poster before super.onDestroy runs.
        shareBitmap?.recycle()
        super.onDestroy()
    }
}
