package com.jalnevik.coincola.lib.widget.highlight.position

import android.graphics.PointF
import android.graphics.RectF

/**
 * The tip below the view, its left edge on the view's left edge.
 */
class OffsetPosition(offset: Float) : OnPosCallback(offset) {

    override fun getPos(anchor: RectF, tipWidth: Int, tipHeight: Int, out: PointF) {
        out.set(anchor.left, anchor.bottom + offset)
    }
}
