package com.jalnevik.coincola.utils

import android.content.res.Resources

object DimenUtils {

    /**
     * dp in pixels, by the screen's density.
     */
    @JvmStatic
    fun dp(value: Float): Float = value * Resources.getSystem().displayMetrics.density
}
