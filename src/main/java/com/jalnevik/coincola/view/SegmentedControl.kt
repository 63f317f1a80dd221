/*
 * Draws a rounded track split into equal-width text segments, with a shadowed rounded thumb behind
 * the selected one, and lets a tap pick a segment. On release, touch handling turns the tap's x
 * position into an index, stores it, notifies the listener and redraws. setSelectedPosition
 * changes the index without notifying. Colours, corner radius and text size come from XML in init,
 * falling back to the defaults declared on the fields.
 */
package com.jalnevik.coincola.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.jalnevik.coincola.R

class SegmentedControl @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val selectedTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /**
     * The shadow has a 4dp blur radius and is offset 2dp downward.
     */
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setShadowLayer(dpToPx(4f), 0f, dpToPx(2f), Color.parseColor("#19002a54"))
    }

    private val bounds = RectF()
    private var segments : List<String> = ArrayList()

    private var selectedIndex = 0
    private var cornerRadius = dpToPx(8f)
    private var selectedTextColor = Color.parseColor("#001933")
    private var unselectedTextColor = Color.parseColor("#5a6d81")
    private var trackColor = Color.parseColor("#4dbec5cd")
    private var thumbColor = Color.WHITE
    private var textSize = spToPx(14f)

    private var segmentListener: ((Int) -> Unit)? = null

    private fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

    private fun spToPx(sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        trackPaint.color = trackColor
        // The same RectF is reused for the track and then for the thumb, so drawing allocates
        // nothing.
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, trackPaint)

        // Example: a 300px wide view with three segments gives itemWidth 100, and at 1dp = 1px,
        // selectedIndex 1 puts the thumb between x 103 and 197.
        val itemWidth = width.toFloat() / segments.size
        thumbPaint.color = thumbColor
        bounds.set(
            selectedIndex * itemWidth + dpToPx(3f),
            dpToPx(3f),
            (selectedIndex + 1) * itemWidth - dpToPx(3f),
            height - dpToPx(3f)
        )
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, thumbPaint)

        // Baseline that centres the text vertically. Ascent is negative and descent positive, so
        // with ascent -14 and descent 4 the baseline sits at height / 2 + 5.
        val centerY = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f

        segments.forEachIndexed { index, text ->
            textPaint.color = if (index == selectedIndex) selectedTextColor else unselectedTextColor
            textPaint.typeface = if (index == selectedIndex) selectedTypeface else Typeface.DEFAULT
            // Align.CENTER, set in init, makes this x the middle of the segment.
            canvas.drawText(text, index * itemWidth + itemWidth / 2f, centerY, textPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measures to the suggested minimum (minWidth/minHeight or the background's size) plus
        // padding under wrap_content, and uses an exact size from the parent as given.
        val width = resolveSize(suggestedMinimumWidth + paddingLeft + paddingRight, widthMeasureSpec)
        val height = resolveSize(suggestedMinimumHeight + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Consuming the down event is what lets the view receive the matching up event.
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                // Example: with width 300 and three segments, a release at x 250 gives 250 / 100 =
                // 2. A release right of the view yields an index past the end and is ignored,
                // while a small negative x truncates toward zero to 0.
                val newIndex = (event.x / (width.toFloat() / segments.size)).toInt()
                // Tapping the segment that is already selected does nothing, so the listener only
                // hears real changes.
                if (newIndex != selectedIndex && newIndex in segments.indices) {
                    selectedIndex = newIndex
                    segmentListener?.invoke(newIndex)
                    invalidate()
                }
                return true
            }
        }
        // Move and any other action fall through to View's default handling.
        return super.onTouchEvent(event)
    }

    fun setSegments(segments: List<String>) {
        this.segments = segments
        invalidate()
    }

    fun getPosition(): Int = selectedIndex

    fun setOnSegmentSelectedListener(listener: (Int) -> Unit) {
        segmentListener = listener
    }

    /**
     * Only the upper bound is checked, and the listener is not called.
     */
    fun setSelectedPosition(position: Int) {
        if (position < segments.size) {
            selectedIndex = position
            invalidate()
        }
    }

    init {
        isClickable = true

        context.obtainStyledAttributes(
            attrs, R.styleable.SegmentedControl, defStyleAttr, 0
        ).apply {
            cornerRadius = getDimension(1, cornerRadius)
            selectedTextColor = getColor(4, selectedTextColor)
            unselectedTextColor = getColor(5, unselectedTextColor)
            trackColor = getColor(0, trackColor)
            textSize = getDimension(2, textSize)
            recycle()
        }

        textPaint.textSize = textSize
        textPaint.textAlign = Paint.Align.CENTER
        // Software rendering lets the shadow layer on thumbPaint show; hardware-accelerated
        // canvases do not draw shadow layers on shapes before API 28.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }
}
