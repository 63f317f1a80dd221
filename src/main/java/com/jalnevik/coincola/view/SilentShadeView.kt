/*
 * Cuts a transparent lens-shaped hole out of the view. It fills two cubic curves with a CLEAR
 * transfer mode, one bulging upward and one downward between the same two anchor points. All
 * points are computed once in init from the display's pixel size, not from the view's measured
 * size. The software layer gives the view its own bitmap, so the cleared pixels erase what this
 * view has drawn, such as its background.
 */
package com.jalnevik.coincola.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.util.Size
import android.view.View

class SilentShadeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = -1
) : View(context, attrs, defStyleAttr) {

    private val clearPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.TRANSPARENT
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.TRANSPARENT
        strokeWidth = 3f
    }

    private val controlTopLeft: Point
    private val controlTopRight: Point
    private val leftAnchor: Point
    private val rightAnchor: Point
    private val controlBottomLeft: Point
    private val controlBottomRight: Point
    private val upperArc = Path()
    private val lowerArc = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        upperArc.moveTo(leftAnchor.x.toFloat(), leftAnchor.y.toFloat())
        upperArc.cubicTo(
            controlTopLeft.x.toFloat(), controlTopLeft.y.toFloat(),
            controlTopRight.x.toFloat(), controlTopRight.y.toFloat(),
            rightAnchor.x.toFloat(), rightAnchor.y.toFloat()
        )
        // Filling an open path closes it along the straight line between the anchors, so each arc
        // clears the region between its curve and that chord.
        canvas.drawPath(upperArc, clearPaint)
        canvas.drawPath(upperArc, strokePaint)

        lowerArc.moveTo(leftAnchor.x.toFloat(), leftAnchor.y.toFloat())
        lowerArc.cubicTo(
            controlBottomLeft.x.toFloat(), controlBottomLeft.y.toFloat(),
            controlBottomRight.x.toFloat(), controlBottomRight.y.toFloat(),
            rightAnchor.x.toFloat(), rightAnchor.y.toFloat()
        )
        canvas.drawPath(lowerArc, clearPaint)
        canvas.drawPath(lowerArc, strokePaint)
    }

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)

        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        // Example on a 1080 x 2340 screen: padding is 127 and arc height 1397. The top controls
        // sit at y (2340 - 1397) / 3 = 314, the anchors at y 822 and the bottom controls at y
        // 1711, with every x at 127 or 953.
        val padding = (screenWidth / 8.5f).toInt()
        val arcSize = Size(screenWidth - 2 * padding, 11 * padding)

        controlTopLeft = Point(padding, (screenHeight - arcSize.height) / 3)
        controlTopRight = Point(screenWidth - padding, controlTopLeft.y)
        leftAnchor = Point(controlTopLeft.x, controlTopLeft.y + 4 * padding)
        rightAnchor = Point(controlTopRight.x, leftAnchor.y)
        controlBottomLeft = Point(controlTopLeft.x, controlTopLeft.y + arcSize.height)
        controlBottomRight = Point(controlTopRight.x, controlBottomLeft.y)
    }
}
