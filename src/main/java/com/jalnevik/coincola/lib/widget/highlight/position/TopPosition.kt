package com.jalnevik.coincola.lib.widget.highlight.position

import android.graphics.PointF
import android.graphics.RectF

/**
 * The tip above the view, its right edge on the view's right edge.
 */
class TopPosition(offset: Float = 0f) : OnPosCallback(offset) {

    override fun getPos(anchor: RectF, tipWidth: Int, tipHeight: Int, out: PointF) {
        out.set(anchor.right - tipWidth, anchor.top - tipHeight - offset)
    }
}
