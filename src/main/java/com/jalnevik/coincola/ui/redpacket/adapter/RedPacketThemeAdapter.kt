/*
 * instantiateItem builds each page fresh: draw renders the theme at the mapped position to a new
 * bitmap, and drawText adds each label. The page root is added to the container and also returned
 * as the page's key. Replacing the list through setThemes makes the pager rebuild its current
 * pages.
 */
package com.jalnevik.coincola.ui.redpacket.adapter

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.jalnevik.coincola.bean.redpacket.RedPacketThemeBean
import com.jalnevik.coincola.bean.redpacket.ViewParams
import com.jalnevik.coincola.databinding.ItemRedPacketThemeBinding

/**
 * The red packet themes as a looping pager: pager positions run far both ways and map back onto
 * the themes (getRealPosition). Each page draws its theme's thumbnail: the image, the QR code in
 * its rect on its plate, and the texts (left, right or centred).
 */
class RedPacketThemeAdapter(
    private val activity: Activity,
    private var themes: ArrayList<RedPacketThemeBean>
) : PagerAdapter() {

    val realCount: Int get() = themes.size

    fun setThemes(list: ArrayList<RedPacketThemeBean>) {
        themes = list
        notifyDataSetChanged()
    }

    /**
     * For example, with 3 themes, positions 150, 151, 152 and 153 map to 0, 1, 2 and 0. The zero
     * check avoids a division by zero on an empty list.
     */
    fun getRealPosition(position: Int): Int = if (realCount == 0) 0 else position % realCount

    /**
     * With no themes the pager has no pages, so instantiateItem never indexes an empty list.
     */
    override fun getCount(): Int = if (realCount == 0) 0 else LOOP_SIZE

    /**
     * True only for the root view that instantiateItem returned for that page.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    /**
     * Reports that no page keeps its place, so after notifyDataSetChanged the pager destroys its
     * pages and instantiates them again from the new themes.
     */
    override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = ItemRedPacketThemeBinding.inflate(LayoutInflater.from(activity), container, false)
        page.ivTheme.setImageBitmap(draw(themes[getRealPosition(position)].thumbnailTheme))
        container.addView(page.root)
        return page.root
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    private fun draw(theme: RedPacketThemeBean.Theme): Bitmap? {
        // use closes the raw stream after decoding. If the image cannot be decoded, draw returns
        // null and the page shows no bitmap.
        val background = activity.resources.openRawResource(theme.themeParams.imageRes).use { BitmapFactory.decodeStream(it) }
            ?: return null
        // A decoded bitmap may be immutable, and a Canvas needs a mutable one, so drawing goes
        // onto an ARGB_8888 copy.
        val bitmap = background.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        val qr = theme.qrImageParams
        // A zero color means no plate. Otherwise a rounded rect, 4 px larger than the QR rect on
        // each side, is drawn under the code.
        if (qr.backgroundColor != 0) {
            val plate = Paint().apply { color = qr.backgroundColor }
            canvas.drawRoundRect(RectF(qr.left - 4, qr.top - 4, qr.right + 4, qr.bottom + 4), 4f, 4f, plate)
        }
        // The order of drawing matters: plate, then QR, then texts, each painted over the last.
        qr.imageData?.let { canvas.drawBitmap(it, null, RectF(qr.left, qr.top, qr.right, qr.bottom), null) }
        for (params in listOf(theme.fromTextParams, theme.wishesTextParams, theme.scanTextParams)) {
            // Null params or empty texts are skipped, so the !! below only sees non-null params.
            if (params?.text.isNullOrEmpty()) continue
            drawText(canvas, params!!, bitmap.width)
        }
        return bitmap
    }

    private fun drawText(canvas: Canvas, params: ViewParams, width: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = params.textColor
            textSize = params.textSize * activity.resources.displayMetrics.density / 2
        }
        // left takes priority over right. For example, left 0 and right 40 give right-aligned text
        // ending at x 40; when both are 0, the text is centred on the bitmap's width.
        val x = when {
            params.left > 0 -> params.left.also { paint.textAlign = Paint.Align.LEFT }
            params.right > 0 -> params.right.also { paint.textAlign = Paint.Align.RIGHT }
            else -> (width / 2f).also { paint.textAlign = Paint.Align.CENTER }
        }
        // Canvas.drawText takes y as the baseline, so adding the text size puts the top of the
        // text near params.top.
        canvas.drawText(params.text, x, params.top + paint.textSize, paint)
    }

    companion object {
        /** Pages in the loop; the pager starts at its centre (150). */
        private const val LOOP_SIZE = 300
    }
}
