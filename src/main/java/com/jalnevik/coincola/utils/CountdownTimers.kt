package com.jalnevik.coincola.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Countdowns on a coroutine scope; cancelling the returned Job (or the scope) stops them.
 */
object CountdownTimers {

    private const val TICK_MS = 1000L

    /**
     * Calls onTick with the milliseconds left, at once and then each second, and onFinish when
     * totalMs has passed. The time left is read from the clock, so a late tick does not stretch
     * the countdown.
     */
    fun start(
        totalMs: Long,
        onTick: (remainingMs: Long) -> Unit,
        onFinish: () -> Unit,
        scope: CoroutineScope = MainScope()
    ): Job = scope.launch {
        val end = System.currentTimeMillis() + totalMs
        var remaining = totalMs
        while (remaining > 0) {
            onTick(remaining)
            delay(minOf(TICK_MS, remaining))
            remaining = end - System.currentTimeMillis()
        }
        onFinish()
    }

    /**
     * Runs action once after delayMs.
     */
    fun schedule(delayMs: Long, action: () -> Unit, scope: CoroutineScope): Job = scope.launch {
        delay(delayMs)
        action()
    }
}
