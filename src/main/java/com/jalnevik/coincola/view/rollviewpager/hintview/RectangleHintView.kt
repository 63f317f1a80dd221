/*
 * Draws page-indicator items as rounded rectangles. Colours and sizes come from the HintView
 * styleable attributes, read once in init, with dp defaults. The ShapeHintView base gets the
 * drawables for each state from the two factory overrides, which differ only in colour. spacing is
 * assigned here but is not declared in this class.
 */
package com.jalnevik.coincola.view.rollviewpager.hintview

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.jalnevik.coincola.R

/**
 * Simple rectangle shape hint view
 */
@SuppressLint("CustomViewStyleable")
class RectangleHintView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ShapeHintView(context, attrs, defStyleAttr) {

    private val primaryColor: Int
    private val secondaryColor: Int
    private val cornerRadius: Int
    private val width: Int
    private val height: Int

    /**
     * The defaults are blue primary, grey secondary, 1dp corners, 8dp spacing and a 28dp × 4dp
     * item. For example, at density 3 the default width is 84px.
     */
    init {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.HintView
        )
        primaryColor = typedArray.getColor(
            R.styleable.HintView_hvPrimaryColor,
            ContextCompat.getColor(context, R.color.blue_primary)
        )
        secondaryColor = typedArray.getColor(
            R.styleable.HintView_hvSecondaryColor,
            ContextCompat.getColor(context, R.color.grey_secondary)
        )
        // toInt truncates, so a 1dp corner at density 1.5 gives 1.5f, which becomes 1px.
        cornerRadius = typedArray.getDimension(
            R.styleable.HintView_hvItemCornerRadius,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        ).toInt()
        spacing = typedArray.getDimension(
            R.styleable.HintView_hvItemSpacing,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)
        ).toInt()
        width = typedArray.getDimension(
            R.styleable.HintView_hvItemWidth,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, resources.displayMetrics)
        ).toInt()
        height = typedArray.getDimension(
            R.styleable.HintView_hvItemHeight,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
        ).toInt()
        // The array is recycled after the last read and must not be used afterwards.
        typedArray.recycle()
    }

    /**
     * A new drawable is built on each call, so no two indicators share one instance.
     */
    override fun createPrimaryDrawable(): Drawable {
        return GradientDrawable().apply {
            setColor(ColorStateList.valueOf(primaryColor))
            // The name is qualified because inside apply, cornerRadius refers to the drawable's
            // own property.
            cornerRadius = this@RectangleHintView.cornerRadius.toFloat()
            setSize(width, height)
        }
    }

    /**
     * This is the same shape and size as the primary drawable; only the fill colour changes.
     */
    override fun createSecondaryDrawable(): Drawable {
        return GradientDrawable().apply {
            setColor(ColorStateList.valueOf(secondaryColor))
            cornerRadius = this@RectangleHintView.cornerRadius.toFloat()
            setSize(width, height)
        }
    }
}
