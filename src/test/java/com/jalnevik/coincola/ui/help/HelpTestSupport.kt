package com.jalnevik.coincola.ui.help

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the condition holds: the screens load on IO dispatchers and
 * Rx schedulers and answer on the main thread.
 */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(20)
    }
}
