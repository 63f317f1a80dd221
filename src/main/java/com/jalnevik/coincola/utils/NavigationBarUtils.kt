package com.jalnevik.coincola.utils

import android.annotation.SuppressLint
import android.content.Context
import android.view.Window
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat

object NavigationBarUtils {

    /**
     * Colours the navigation bar; its buttons turn dark on a light colour.
     */
    @JvmStatic
    fun setNavigationBarColor(window: Window, @ColorInt color: Int) {
        window.navigationBarColor = color
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars =
            ColorUtils.calculateLuminance(color) > 0.5
    }

    /**
     * The system's navigation bar height in pixels, 0 where the system names none.
     */
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    @JvmStatic
    fun getNavigationBarHeight(ctx: Context): Int {
        val id = ctx.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) ctx.resources.getDimensionPixelSize(id) else 0
    }
}
