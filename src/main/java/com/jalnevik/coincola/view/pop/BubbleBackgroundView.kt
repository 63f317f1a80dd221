/*
 * Draws a rounded speech-bubble background with a triangular arrow on one chosen side. The body is
 * inset by padding on every side, which is also the shadow's blur radius, so the shadow has room
 * to show. The body also shrinks by arrowHeight on the arrow's side. The two setters move the
 * arrow and invalidate, and onDraw rebuilds the whole shape from the current fields on each pass.
 */
package com.jalnevik.coincola.view.pop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.jalnevik.coincola.utils.DimenUtils

class BubbleBackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class ArrowLocation { TOP, BOTTOM, LEFT, RIGHT }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    private var cornerRadius: Float = DimenUtils.dp(12f)
    private var arrowWidth: Float = DimenUtils.dp(14f)
    private var arrowHeight: Float = DimenUtils.dp(6f)
    /**
     * Fraction along the arrow's side, from 0 at the start edge to 1 at the end; setArrowPosition
     * clamps it to that range.
     */
    private var arrowPosition: Float = 0.5f
    private var arrowLocation: ArrowLocation = ArrowLocation.TOP
    private var padding: Float = DimenUtils.dp(10f)
    private var shadowColor: Int = Color.parseColor("#3331465b")
    private var fillColor: Int = Color.WHITE

    init {
        // Shadow layers are only drawn with software rendering
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // The shadow is offset only downward, by DimenUtils.dp(1f), and uses shadowColor, not
        // fillColor.
        paint.setShadowLayer(padding, 0f, DimenUtils.dp(1f), shadowColor)
    }

    fun setArrowLocation(location: ArrowLocation) {
        arrowLocation = location
        invalidate()
    }

    fun setArrowPosition(position: Float) {
        arrowPosition = position.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The path field is reused across draws; without the reset, each frame would add its
        // contours on top of the previous ones.
        path.reset()
        val w = width.toFloat()
        val h = height.toFloat()
        val p = padding

        val left = p
        val top = p
        val right = w - p
        val bottom = h - p

        when (arrowLocation) {
            ArrowLocation.TOP -> {
                // Slides the arrow's start so the whole arrow stays between left and right.
                // Example with width 200, padding 10, arrowWidth 14 and position 0.5: (190 - 10 -
                // 14) * 0.5 + 10 = 93, so the tip lands at 93 + 7 = 100, the horizontal centre.
                val arrowRange = (right - left - arrowWidth) * arrowPosition + left

                // The triangle is left as an open contour, which filling closes. Its base lies on
                // the body's top edge, so it merges with the round rect added next.
                path.moveTo(arrowRange, top + arrowHeight)
                path.lineTo(arrowRange + (arrowWidth) / 2, top)
                path.lineTo(arrowRange + arrowWidth, top + arrowHeight)
                path.addRoundRect(left, top + arrowHeight, right, bottom, cornerRadius, cornerRadius, Path.Direction.CW)
            }

            ArrowLocation.BOTTOM -> {
                val arrowRange = (right - left - arrowWidth) * arrowPosition + left

                path.moveTo(arrowRange, bottom - arrowHeight)
                path.lineTo(arrowRange + (arrowWidth) / 2, bottom)
                path.lineTo(arrowRange + arrowWidth, bottom - arrowHeight)
                path.addRoundRect(left, top, right, bottom - arrowHeight, cornerRadius, cornerRadius, Path.Direction.CW)
            }

            ArrowLocation.LEFT -> {
                // Same sliding rule as TOP, measured vertically between top and bottom.
                val arrowRange = (bottom - top - arrowWidth) * arrowPosition + top

                path.moveTo(left + arrowHeight, arrowRange)
                path.lineTo(left, arrowRange + (arrowWidth) / 2)
                path.lineTo(left + arrowHeight, arrowRange + arrowWidth)
                path.addRoundRect(left + arrowHeight, top, right, bottom, cornerRadius, cornerRadius, Path.Direction.CW)
            }

            ArrowLocation.RIGHT -> {
                val arrowRange = (bottom - top - arrowWidth) * arrowPosition + top

                path.moveTo(right - arrowHeight, arrowRange)
                path.lineTo(right, arrowRange + (arrowWidth) / 2)
                path.lineTo(right - arrowHeight, arrowRange + arrowWidth)
                path.addRoundRect(left, top, right - arrowHeight, bottom, cornerRadius, cornerRadius, Path.Direction.CW)
            }
        }

        paint.color = fillColor
        canvas.drawPath(path, paint)
    }

}
