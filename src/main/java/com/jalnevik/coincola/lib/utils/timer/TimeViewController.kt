/*
 * start stamps the start time on the elapsed-realtime clock, shows the view and runs tick at once.
 * tick reports the elapsed time and reposts itself a second later on the main looper, until the
 * maximum is reached or stop removes it.
 */
package com.jalnevik.coincola.lib.utils.timer

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Ticks an [ITimeViewBase] once a second while a recording runs, and stops at its maximum time.
 */
class TimeViewController(private val view: ITimeViewBase) {

    private val handler = Handler(Looper.getMainLooper())
    private var startTime = 0L

    private val tick = object : Runnable {
        override fun run() {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            val max = view.getMaxTime()
            // The progress is clamped to a positive maximum. A maximum of 0 or less means no
            // limit, so ticking goes on until stop.
            view.setProgress(if (max > 0) elapsed.coerceAtMost(max) else elapsed)
            if (max > 0 && elapsed >= max) return
            handler.postDelayed(this, 1000)
        }
    }

    fun start() {
        // Drops a pending tick so that a second start does not run two chains.
        handler.removeCallbacks(tick)
        startTime = SystemClock.elapsedRealtime()
        view.show()
        tick.run()
    }

    fun stop() {
        handler.removeCallbacks(tick)
        view.hide()
    }
}
