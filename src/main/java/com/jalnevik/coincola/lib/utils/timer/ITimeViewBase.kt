package com.jalnevik.coincola.lib.utils.timer

/**
 * A view that shows how long a recording has run.
 */
interface ITimeViewBase {

    /**
     * The longest recording in milliseconds.
     */
    fun getMaxTime(): Long

    fun show()

    fun hide()

    /**
     * The time recorded so far, in milliseconds.
     */
    fun setProgress(currentTime: Long)
}
