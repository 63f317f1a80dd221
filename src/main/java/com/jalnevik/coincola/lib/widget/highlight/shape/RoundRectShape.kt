package com.jalnevik.coincola.lib.widget.highlight.shape

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * A hole with rounded corners of [radius] pixels (6dp by default).
 */
class RoundRectShape(
    private val radius: Float = 6 * Resources.getSystem().displayMetrics.density
) : HighlightShape() {

    override fun draw(canvas: Canvas, rect: RectF, paint: Paint) {
        canvas.drawRoundRect(rect, radius, radius, paint)
    }
}
