/*
 * Draws a horizontal row of numbered circles with a label under each and lines joining
 * neighbouring circles, colouring every step up to the current one as active. The first init block
 * reads the styled attributes, and the paints are declared after it so they pick up the text sizes
 * it resolved. setSteps replaces the labels and passes the current step back through
 * setCurrentStep, which clamps it and requests a redraw. onDraw splits the width into equal
 * columns, draws all circles and labels first, then the connectors.
 */
package com.jalnevik.coincola.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.jalnevik.coincola.R
import kotlin.math.abs

class StepView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    val stepCount get() = stepLabels.size

    /**
     * The step index is 1-based. The value read from attributes is not clamped until setSteps or
     * setCurrentStep runs.
     */
    var currentStep = minStep
        /**
         * The JVM name keeps this private setter from clashing with the public setCurrentStep(Int)
         * below.
         */
        @JvmName("assignCurrentStep") private set

    private val stepLabels = mutableListOf<String>()

    @ColorInt
    private var inactiveColor = 0

    @ColorInt
    private var activeColor = 0

    @ColorInt
    private var inactiveTextColor = 0

    @ColorInt
    private var activeTextColor = 0

    private var circleRadius = 0

    private var lineWidth = 0

    private var labelMargin = 0

    private var lineInset = 0

    private var labelTextSize = 0

    private var numberTextSize = 0

    init {
        // Indices into R.styleable.StepView
        context.obtainStyledAttributes(
            attrs, R.styleable.StepView, defStyleAttr, R.style.StepView
        ).run {
            // The getters are positional, so they rely on the attribute order inside the
            // styleable. Each one falls back to 0 when neither the layout nor R.style.StepView
            // supplies a value.
            inactiveColor = getColor(0, 0)
            activeColor = getColor(6, 0)
            inactiveTextColor = getColor(9, 0)
            activeTextColor = getColor(7, 0)
            circleRadius = getDimensionPixelSize(3, 0)
            lineWidth = getDimensionPixelSize(5, 0)
            labelMargin = getDimensionPixelSize(2, 0)
            lineInset = getDimensionPixelSize(4, 0)
            labelTextSize = getDimensionPixelSize(10, 0)
            numberTextSize = getDimensionPixelSize(8, 0)
            currentStep = getInteger(1, minStep)
            // Recycle only after every read; the TypedArray must not be used afterwards.
            recycle()
        }
    }

    /**
     * Kotlin runs initializers in textual order, so this must stay below the first init block or
     * numberTextSize would still be 0.
     */
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = numberTextSize.toFloat()
        color = Color.WHITE
    }

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = labelTextSize.toFloat()
    }

    private val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }

    /**
     * Only in the layout editor, four sample labels are installed so the preview has something to
     * draw.
     */
    init {
        if (isInEditMode) {
            "Step 1;Step 2;Step 3;Step 4".split(";").run {
                setSteps(this)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        // The height is wrapped to padding, circle diameter, margin and one label line. For
        // example, with radius 12, margin 4, text height 16 and no padding it measures 48. The
        // width always takes the spec size.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            val textHeight =
                Math.ceil(labelPaint.descent().toDouble() - labelPaint.ascent()).toInt()
            height = paddingTop + paddingBottom + circleRadius * 2 + labelMargin + textHeight
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        if (stepLabels.isEmpty()) return

        // Step circle and label text are drawn from top to bottom (vertically) and from left to
        // right (horizontally). These variables will help with the calculations.

        // This is how much the number text needs to be moved up/down to align in the center.
        val fontHeightOffset = -(numberPaint.ascent() + numberPaint.descent()) / 2
        // This is how much we need to move down from the top of the View.
        val circleCenterY = paddingTop + circleRadius
        // This uses integer division. For example, width 400 with 4 steps gives 100, putting
        // circle centres at 50, 150, 250 and 350.
        val divisionWidth = width / stepLabels.size

        for (i in 1..stepLabels.size) {
            // This is how much we need to move right from the left of the View.
            val circleCenterX = (i * divisionWidth - divisionWidth / 2).toFloat()
            drawStep(
                canvas, i, fontHeightOffset, circleCenterX, circleCenterY.toFloat()
            )
        }

        // This is how much the line is going to start from the left and end from the right,
        // respectively.
        val lineInset = divisionWidth / 2 - circleRadius - this.lineInset

        // Connector i is centred on the column boundary i * divisionWidth. With divisionWidth 100,
        // radius 12 and lineInset 4, its half-length is 34, so the first connector runs from 66 to
        // 134, leaving 4px from each circle edge.
        for (i in 1 until stepLabels.size) {
            val firstCircleOffsetX = i * divisionWidth
            drawConnector(
                canvas,
                i,
                firstCircleOffsetX - lineInset,
                firstCircleOffsetX + lineInset,
                circleCenterY
            )
        }
    }

    fun setCurrentStep(currentStep: Int) {
        // With no labels the second branch wins, so currentStep becomes 0.
        this.currentStep = when {
            currentStep < minStep -> minStep
            currentStep > stepLabels.size -> stepLabels.size
            else -> currentStep
        }
        invalidate()
    }

    fun setSteps(steps: List<String>) {
        this.stepLabels.clear()
        this.stepLabels.addAll(steps)
        // Re-clamps the existing step against the new label count.
        setCurrentStep(currentStep)
    }

    private fun drawStep(
        canvas: Canvas,
        step: Int,
        fontHeightOffset: Float,
        circleCenterX: Float,
        circleCenterY: Float
    ) {
        val label = stepLabels[step - 1]
        // Steps at or before the current one get the active circle and text colours.
        val currentStepOrBeyond = step <= currentStep

        shapePaint.style = Paint.Style.FILL
        if (currentStepOrBeyond) {
            shapePaint.color = activeColor
        } else {
            shapePaint.color = inactiveColor
        }

        canvas.drawCircle(circleCenterX, circleCenterY, circleRadius.toFloat(), shapePaint)

        // The current step and later steps show their number; earlier steps show the completed
        // drawable. If that drawable is null, the circle is left empty.
        if (step >= currentStep) {
            canvas.drawText(
                step.toString(), circleCenterX, circleCenterY + fontHeightOffset, numberPaint
            )
        } else {
            ContextCompat.getDrawable(context, R.drawable.vector_step_completed)?.run {
                // Despite the names, these are the drawable's top-left corner, offset by half its
                // intrinsic size.
                val icCenterX = circleCenterX - intrinsicWidth / 2
                val icCenterY = circleCenterY - intrinsicHeight / 2
                setBounds(
                    icCenterX.toInt(),
                    icCenterY.toInt(),
                    (icCenterX + intrinsicWidth).toInt(),
                    (icCenterY + intrinsicHeight).toInt()
                )

                draw(canvas)
            }
        }

        // Draw the label text
        labelPaint.color = if (currentStepOrBeyond) activeTextColor else inactiveTextColor
        canvas.drawText(
            label,
            circleCenterX,
            // The y parameter is the text baseline, so offset it by the ascent.
            circleCenterY + circleRadius + labelMargin + abs(labelPaint.ascent()),
            labelPaint
        )
    }

    private fun drawConnector(
        canvas: Canvas,
        step: Int,
        startX: Int,
        endX: Int,
        height: Int
    ) {
        // Connector i joins steps i and i+1 and is active once step i+1 is reached. For example,
        // with currentStep 3, connectors 1 and 2 are active.
        if (step < currentStep) {
            shapePaint.color = activeColor
        } else {
            shapePaint.color = inactiveColor
        }
        // shapePaint is shared with drawStep, so its FILL style carries over; only the colour and
        // stroke width are set here.
        shapePaint.strokeWidth = lineWidth.toFloat()
        canvas.drawLine(startX.toFloat(), height.toFloat(), endX.toFloat(), height.toFloat(), shapePaint)
    }

    companion object {
        private const val minStep = 1
    }
}
