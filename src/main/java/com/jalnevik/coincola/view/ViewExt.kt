/*
 * Extension helpers for views: visibility toggles, two bridges from listeners to coroutine flows,
 * deferred cursor placement for text fields, and builders that make a fresh rectangle
 * GradientDrawable and set it as the view's background. Each bridge registers one listener when
 * collection starts and removes it when collection ends, so it replaces any listener already set
 * on the view.
 */
package com.jalnevik.coincola.view

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import androidx.annotation.ColorInt
import androidx.lifecycle.LifecycleCoroutineScope
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

inline fun View.gone() {
    visibility = View.GONE
}

inline fun View.visible() {
    visibility = View.VISIBLE
}

inline fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Each tap sends Unit with trySend, which never suspends and drops the event if the channel buffer
 * is full; the tap is then reported to the analytics helper. A second collector on the same view
 * replaces the first one's listener.
 */
inline fun View.clicks(): Flow<Unit> = callbackFlow {
    val listener = object : View.OnClickListener {
        @SensorsDataInstrumented
        override fun onClick(view: View) {
            trySend(Unit)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }
    setOnClickListener(listener)
    awaitClose { setOnClickListener(null) }
}

/**
 * Collection runs in the given scope until that scope is cancelled; onChange gets true when the
 * view gains focus and false when it loses it.
 */
inline fun View.focusChanges(lifecycle: LifecycleCoroutineScope, crossinline onChange: (Boolean) -> Unit) {
    callbackFlow {
        val listener = View.OnFocusChangeListener { _, hasFocus -> trySend(hasFocus) }
        onFocusChangeListener = listener
        awaitClose { onFocusChangeListener = null }
    }.onEach { onChange(it) }.launchIn(lifecycle)
}

/**
 * Runs on a later pass of the view's message queue; any exception from setSelection, such as an
 * index past the text length, is printed and dropped.
 */
inline fun EditText.postSetSelection(index: Int) {
    post {
        try {
            setSelection(index)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

inline fun View.setRoundedBackground(@ColorInt color: Int, cornerRadius: Float = 15f) {
    val drawable = GradientDrawable().apply {
        setColor(color)
        shape = GradientDrawable.RECTANGLE
        setCornerRadius(cornerRadius)
    }
    background = drawable
}

/**
 * Corners left at the 0f default stay square, so topLeftRadius = 12f with the rest unset rounds
 * only the top-left corner.
 */
inline fun View.setRoundedCorners(
    @ColorInt color: Int,
    topLeftRadius: Float = 0f,
    topRightRadius: Float = 0f,
    bottomLeftRadius: Float = 0f,
    bottomRightRadius: Float = 0f
) {
    val drawable = GradientDrawable().apply {
        setColor(color)
        shape = GradientDrawable.RECTANGLE
        // Radii go clockwise from the top-left corner, two values (x, y) per corner
        cornerRadii = floatArrayOf(
            topLeftRadius, topLeftRadius,
            topRightRadius, topRightRadius,
            bottomRightRadius, bottomRightRadius,
            bottomLeftRadius, bottomLeftRadius
        )
    }
    background = drawable
}

inline fun View.setStrokedBackground(
    @ColorInt color: Int,
    @ColorInt strokeColor: Int,
    cornerRadius: Float = 15f,
    strokeWidth: Int = 0
) {
    val drawable = GradientDrawable().apply {
        setColor(color)
        shape = GradientDrawable.RECTANGLE
        setCornerRadius(cornerRadius)
        setStroke(strokeWidth, strokeColor)
    }
    background = drawable
}

/**
 * No fill colour is set, so only the dashed outline shows; the width and dash lengths are in
 * pixels.
 */
inline fun View.setDashedBorder(
    width: Int = 2,
    dashWidth: Float,
    dashGap: Float,
    @ColorInt color: Int
) {
    val drawable = GradientDrawable()
    drawable.shape = GradientDrawable.RECTANGLE
    drawable.setStroke(width, color, dashWidth, dashGap)
    background = drawable
}
