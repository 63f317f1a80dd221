package com.jalnevik.coincola.lib.widget.highlight.position

import android.graphics.PointF
import android.graphics.RectF

/**
 * Where a guide's tip goes beside the highlighted view; offset moves it further away, in pixels.
 */
abstract class OnPosCallback(protected val offset: Float) {

    /**
     * Sets [out] to the tip's top-left corner, given the highlighted view's rectangle and the tip's size, all in the
     * guide layer's pixels.
     */
    abstract fun getPos(anchor: RectF, tipWidth: Int, tipHeight: Int, out: PointF)
}
