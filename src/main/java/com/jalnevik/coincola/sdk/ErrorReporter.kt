package com.jalnevik.coincola.sdk

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Where caught errors that the user never sees are sent: Crashlytics, once Firebase has started
 * from its google-services settings, and always the log.
 */
object ErrorReporter {

    /**
     * Null while no Firebase app is set up (Crashlytics' getInstance then throws).
     */
    private fun crashlytics(): FirebaseCrashlytics? = try {
        FirebaseCrashlytics.getInstance()
    } catch (e: IllegalStateException) {
        null
    }

    /** A null throwable (an error slot called with none) has nothing to report. */
    @JvmStatic
    fun report(t: Throwable?) {
        if (t == null) return
        Log.e("ErrorReporter", "reported", t)
        crashlytics()?.recordException(t)
    }

    /**
     * A breadcrumb sent along with the next report.
     */
    @JvmStatic
    fun log(message: String) {
        Log.i("ErrorReporter", message)
        crashlytics()?.log(message)
    }
}
