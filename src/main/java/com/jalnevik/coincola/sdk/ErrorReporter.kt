package com.jalnevik.coincola.sdk

import android.util.Log

/**
 * Where caught errors that the user never sees are sent.
 */
object ErrorReporter {

    @JvmStatic
    fun report(t: Throwable) {
        Log.e("ErrorReporter", "reported", t)
    }
}
