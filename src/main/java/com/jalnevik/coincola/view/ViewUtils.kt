/*
 * Builds the same rectangle drawables as the view extensions but returns them instead of assigning
 * them, and adds a selector that swaps drawables on the selected state. Only postSetSelection
 * carries @JvmStatic, so Java code reaches the other methods through ViewUtils.INSTANCE.
 */
package com.jalnevik.coincola.view

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.EditText
import androidx.annotation.ColorInt

object ViewUtils {
    @JvmStatic
    fun postSetSelection(textView: EditText, index: Int) {
        textView.post {
            try {
                textView.setSelection(index)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun createCornerDrawable(@ColorInt color: Int, cornerRadius: Float = 15f): Drawable {
        return GradientDrawable().apply {
            setColor(color)
            shape = GradientDrawable.RECTANGLE
            setCornerRadius(cornerRadius)
        }
    }

    fun createStrokedDrawable(
        @ColorInt color: Int,
        @ColorInt strokeColor: Int,
        cornerRadius: Float = 15f,
        strokeWidth: Int = 0
    ): Drawable {
        return GradientDrawable().apply {
            setColor(color)
            shape = GradientDrawable.RECTANGLE
            setCornerRadius(cornerRadius)
            setStroke(strokeWidth, strokeColor)
        }
    }

    /**
     * The negative attribute matches any state without state_selected, so exactly one of the two
     * drawables applies at a time, with selectedDrawable shown while the view is selected.
     */
    fun createSelectorDrawable(selectedDrawable: Drawable, unSelectedDrawable: Drawable): Drawable = StateListDrawable().apply {
        addState(
            intArrayOf(android.R.attr.state_selected),
            selectedDrawable
        )
        addState(
            intArrayOf(-android.R.attr.state_selected),
            unSelectedDrawable
        )
    }
}
