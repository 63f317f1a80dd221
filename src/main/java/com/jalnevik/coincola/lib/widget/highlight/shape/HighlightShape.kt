package com.jalnevik.coincola.lib.widget.highlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * The hole cut into the guide's dark layer over a highlighted view: its bounding rectangle.
 */
open class HighlightShape {

    open fun draw(canvas: Canvas, rect: RectF, paint: Paint) {
        canvas.drawRect(rect, paint)
    }
}
