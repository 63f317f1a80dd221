package com.jalnevik.coincola.view.rollviewpager.hintview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Page indicator whose dots are drawables made by the subclass: one for the current page and one
 * for the others, laid out [spacing] pixels apart.
 */
abstract class ShapeHintView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    LinearLayout(context, attrs, defStyleAttr) {

    protected var spacing: Int = 0

    abstract fun createPrimaryDrawable(): Drawable

    abstract fun createSecondaryDrawable(): Drawable

    /**
     * One dot a page; gravity 0 puts them at the start, 1 in the centre, 2 at the end.
     */
    fun setupHints(count: Int, gravity: Int) {
        removeAllViews()
        orientation = HORIZONTAL
        setGravity(when (gravity) { 0 -> Gravity.START; 2 -> Gravity.END; else -> Gravity.CENTER } or Gravity.CENTER_VERTICAL)
        for (i in 0 until count) {
            val dot = ImageView(context)
            dot.setImageDrawable(createSecondaryDrawable())
            addView(dot, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                if (i > 0) marginStart = spacing
            })
        }
    }

    fun setCurrent(current: Int) {
        for (i in 0 until childCount) {
            (getChildAt(i) as ImageView).setImageDrawable(if (i == current) createPrimaryDrawable() else createSecondaryDrawable())
        }
    }
}
