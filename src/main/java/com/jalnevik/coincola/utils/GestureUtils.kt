/*
 * Wraps a listener in a GestureDetectorCompat that reports the gestures in the motion events
 * passed to it.
 */
package com.jalnevik.coincola.utils

import android.content.Context
import android.view.GestureDetector
import androidx.core.view.GestureDetectorCompat

object GestureUtils {

    @JvmStatic
    fun createDetector(ctx: Context, listener: GestureDetector.OnGestureListener): GestureDetectorCompat =
        GestureDetectorCompat(ctx, listener)
}
