package com.jalnevik.coincola.lib.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.ColorInt

/**
 * Facts about the device the app runs on, and small screen and keyboard helpers.
 */
object SystemUtils {

    @JvmStatic
    fun getOsVersionCode(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getOsVersionName(): String = Build.VERSION.RELEASE

    @JvmStatic
    fun getModelInfo(): String = Build.MODEL

    @JvmStatic
    fun getBrandInfo(): String = Build.BRAND

    /**
     * Density-independent pixels to pixels, rounded to the nearest pixel.
     */
    @JvmStatic
    fun dip2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /**
     * Pixels to scaled pixels, for setTextSize(float).
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun px2sp(px: Float): Float = px / Resources.getSystem().displayMetrics.scaledDensity

    /**
     * The whole display, navigation and status bars included.
     */
    @JvmStatic
    fun getScreenDisplaySize(context: Context): Size {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.maximumWindowMetrics.bounds
            return Size(bounds.width(), bounds.height())
        }
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(dm)
        return Size(dm.widthPixels, dm.heightPixels)
    }

    /**
     * [width, height] of the display in pixels.
     */
    @JvmStatic
    fun getScreenDisplay(context: Context): IntArray =
        getScreenDisplaySize(context).let { intArrayOf(it.width, it.height) }

    @JvmStatic
    fun getScreenDisplayWidth(context: Context): Int = getScreenDisplaySize(context).width

    /**
     * Height over width, e.g. 2340 / 1080 = 2.17 on a tall phone.
     */
    @JvmStatic
    fun getScreenRatio(context: Context): Float =
        getScreenDisplaySize(context).let { it.height.toFloat() / it.width }

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    fun setStatusBarColor(activity: Activity, @ColorInt color: Int) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = color
    }

    @JvmStatic
    fun closeSoftKeyBoard(activity: Activity) = closeSoftKeyBoard(activity.window.decorView)

    @JvmStatic
    fun closeSoftKeyBoard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showSoftKeyBoard(context: Context, view: View) {
        view.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Keeps text at its designed size whatever font scale the user set in the system settings.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun configFontScale(context: Context, resources: Resources) {
        val config: Configuration = resources.configuration
        if (config.fontScale != 1.0f) {
            config.fontScale = 1.0f
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }

    /**
     * The activity's window as it is drawn now, status bar area included.
     */
    @JvmStatic
    fun screenShot(activity: Activity): Bitmap {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(
            decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        decor.draw(Canvas(bitmap))
        return bitmap
    }
}
