package com.jalnevik.coincola.utils

import android.view.Window
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat

object StatusBarUtils {

    /**
     * Colours the status bar; its icons turn dark on a light colour so they stay readable.
     */
    @JvmStatic
    fun setStatusBarColor(window: Window, @ColorInt color: Int) {
        window.statusBarColor = color
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(color) > 0.5
    }
}
