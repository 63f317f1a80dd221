package com.jalnevik.coincola.support

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

/**
 * Small view animations: an arrow that turns when its list opens or closes, and a panel that
 * slides in from the top.
 */
object ViewAnimUtils {

    private const val DURATION = 200L

    /**
     * Turns the view from one angle to another, in degrees; it stays at the end angle.
     */
    @JvmStatic
    fun rotate(view: View, from: Float, to: Float) {
        ObjectAnimator.ofFloat(view, View.ROTATION, from, to).setDuration(DURATION).start()
    }

    /**
     * Slides the view down into place from just above itself.
     */
    @JvmStatic
    fun applyEnterAnim(view: View) {
        val anim = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f
        )
        anim.duration = DURATION
        view.startAnimation(anim)
    }
}
