package com.jalnevik.coincola.utils

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Watches the activity's window for the soft keyboard: when the visible part of the window
 * shrinks by more than a quarter of its height the keyboard is taken as shown, with the shrink
 * as its height. Listeners hear only changes; between pause and resume nothing is watched.
 */
class KeyboardHeightObserver(private val activity: Activity) {

    interface Listener {
        fun onKeyboardShown(height: Int)
        fun onKeyboardHidden(height: Int)
    }

    private val listeners = ArrayList<Listener>()
    private val frame = Rect()
    private var keyboardHeight = 0
    private var attached = false

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val root = activity.window.decorView
        root.getWindowVisibleDisplayFrame(frame)
        val covered = root.height - frame.bottom
        val shown = covered > root.height / 4
        val height = if (shown) covered else 0
        if (height != keyboardHeight) {
            keyboardHeight = height
            listeners.toList().forEach { if (shown) it.onKeyboardShown(height) else it.onKeyboardHidden(0) }
        }
    }

    init {
        resume()
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun pause() {
        if (attached) {
            activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            attached = false
        }
    }

    fun resume() {
        if (!attached) {
            activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            attached = true
        }
    }
}
