package com.jalnevik.coincola.lib.widget.crop

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The crop screen's container, named in its layout; it holds the [GestureCropImageView], which also draws the frame.
 */
class CropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val cropImageView = GestureCropImageView(context)

    init {
        addView(cropImageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getCropImageView(): GestureCropImageView = cropImageView
}
