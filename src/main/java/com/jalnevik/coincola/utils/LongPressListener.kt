package com.jalnevik.coincola.utils

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Reports when a finger goes down on the view and when it lifts or the touch is cancelled, for
 * buttons that repeat while held. The events still reach the view, so its clicks work as usual.
 */
abstract class LongPressListener : View.OnTouchListener {

    abstract fun onPressChanged(isPressed: Boolean)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onPressChanged(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onPressChanged(false)
        }
        return false
    }
}
