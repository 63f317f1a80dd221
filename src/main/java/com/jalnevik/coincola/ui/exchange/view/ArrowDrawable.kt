/*
 * Draws a speech bubble in one white paint. draw splits the bounds into a rounded box and a
 * triangle, keeping an arrowSize strip at the top or bottom for the arrow. getPadding reports that
 * same strip, so a view with this as its background lays its content inside the box.
 * setArrowDirection picks the edge and the end, and both draw and getPadding read it. Alpha and
 * colour filter go to the shared paint, so they change the box and the arrow together.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.jalnevik.coincola.lib.utils.SystemUtils

/**
 * The guide's bubble: a white rounded box with an arrow on its top or bottom edge, near its left or
 * right end, pointing at the highlighted view.
 */
class ArrowDrawable : Drawable() {

    /**
     * The first word picks the edge the arrow sits on (top or bottom), and the second picks the
     * end it sits near.
     */
    enum class ArrowDirection { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val arrowSize = SystemUtils.dip2px(8f).toFloat()
    private val radius = SystemUtils.dip2px(8f).toFloat()
    /**
     * Starts as TOP_LEFT. draw and getPadding both read it, so the padding and the drawn strip
     * stay on the same edge.
     */
    private var direction = ArrowDirection.TOP_LEFT

    fun setArrowDirection(direction: ArrowDirection) {
        this.direction = direction
        // Asks for a redraw so the arrow moves on screen.
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val top = direction == ArrowDirection.TOP_LEFT || direction == ArrowDirection.TOP_RIGHT
        val left = direction == ArrowDirection.TOP_LEFT || direction == ArrowDirection.BOTTOM_LEFT
        val b = bounds
        // Only the arrow's edge gives up arrowSize. For example, bounds from 0 to 100 high with a
        // top arrow and an arrowSize of 8 give a box from 8 to 100.
        val box = RectF(b.left.toFloat(), b.top + if (top) arrowSize else 0f, b.right.toFloat(), b.bottom - if (top) 0f else arrowSize)
        canvas.drawRoundRect(box, radius, radius, paint)
        // The arrow's centre sits radius + arrowSize in from the chosen end, so its base (2 ×
        // arrowSize wide) starts past the rounded corner. For example, left 0, radius 8 and size 8
        // give x = 16 and a base from 8 to 24.
        val x = if (left) b.left + radius + arrowSize else b.right - radius - arrowSize
        val edge = if (top) box.top else box.bottom
        // The base lies on the box edge and the tip on the bounds edge, so the triangle fills
        // exactly the strip the box left free.
        val tip = if (top) b.top.toFloat() else b.bottom.toFloat()
        canvas.drawPath(Path().apply {
            moveTo(x - arrowSize, edge)
            lineTo(x, tip)
            lineTo(x + arrowSize, edge)
            close()
        }, paint)
    }

    /** Keeps the content off the arrow. */
    override fun getPadding(padding: Rect): Boolean {
        val top = direction == ArrowDirection.TOP_LEFT || direction == ArrowDirection.TOP_RIGHT
        // Uses the same strip draw leaves, cut to whole pixels.
        padding.set(0, if (top) arrowSize.toInt() else 0, 0, if (top) 0 else arrowSize.toInt())
        return true
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
