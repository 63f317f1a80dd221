package com.jalnevik.coincola.lib.utils

import android.annotation.SuppressLint
import android.content.Context

/**
 * Holds the application context for the static helpers; the Application sets it in onCreate.
 */
@SuppressLint("StaticFieldLeak")
object Utils {

    private lateinit var context: Context

    @JvmStatic
    fun init(context: Context) {
        this.context = context
    }

    @JvmStatic
    fun getContext(): Context = context
}
