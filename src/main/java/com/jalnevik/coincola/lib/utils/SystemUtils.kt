package com.jalnevik.coincola.lib.utils

import android.os.Build

/**
 * Facts about the device the app runs on.
 */
object SystemUtils {

    @JvmStatic
    fun getOsVersionCode(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getModelInfo(): String = Build.MODEL

    @JvmStatic
    fun getBrandInfo(): String = Build.BRAND
}
