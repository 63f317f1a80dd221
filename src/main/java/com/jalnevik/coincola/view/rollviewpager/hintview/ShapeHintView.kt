package com.jalnevik.coincola.view.rollviewpager.hintview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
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
}
