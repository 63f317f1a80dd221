/*
 * Draws a smoothed line chart of a FloatArray as one stroked path. buildPoints maps the values to
 * pixel coordinates, computeControlPoints derives Bézier control points from them, and drawCurve
 * joins the points with cubic segments. points acts as a cache: setValues and onSizeChanged clear
 * it, and onDraw rebuilds it when it is empty or when the data's min or max changed. Nothing is
 * drawn unless at least two values are set.
 */
package com.jalnevik.coincola.ui.home.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.SystemUtils

class ExchangeMarketGraphView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Fraction of the horizontal gap to a neighbour by which each control point is pushed away
     * from its data point.
     */
    private val smoothness = 0.2f
    private val points = ArrayList<PointF>()
    /**
     * Holds 2*(n-1) entries for n points: one for the first point, two for each inner point and
     * one for the last. Entries 2k and 2k+1 therefore serve as the controls of the segment from
     * point k to point k+1.
     */
    private val controlPoints = ArrayList<PointF>()
    private val path = Path()
    private var strokeWidth = SystemUtils.dip2px(1.5f).toFloat()
    private val paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.dark_primary)
        isAntiAlias = true
        strokeWidth = this@ExchangeMarketGraphView.strokeWidth
        style = Paint.Style.STROKE
    }

    private var values: FloatArray? = null
    private var minValue: Float? = null
    private var maxValue: Float? = null

    // 计算控制点
    private fun computeControlPoints(pointList: List<PointF>) {
        controlPoints.clear()
        for (i in pointList.indices) {
            val point = pointList[i]
            if (i == 0) {
                val pointNext = pointList[i + 1]
                controlPoints.add(
                    PointF(
                        point.x + (pointNext.x - point.x) * smoothness, point.y
                    )
                )
            } else if (i == pointList.size - 1) {
                val pointPre = pointList[i - 1]
                controlPoints.add(
                    PointF(
                        point.x - (point.x - pointPre.x) * smoothness, point.y
                    )
                )
            } else {
                val pointPre = pointList[i - 1]
                val pointNext = pointList[i + 1]
                val k = (pointNext.y - pointPre.y) / (pointNext.x - pointPre.x)
                val b = point.y - k * point.x
                val controlPre = PointF(
                    point.x - (point.x - pointPre.x) * smoothness,
                    k * (point.x - (point.x - pointPre.x) * smoothness) + b
                )
                controlPoints.add(controlPre)
                val controlNext = PointF(
                    point.x + (pointNext.x - point.x) * smoothness,
                    k * (point.x + (pointNext.x - point.x) * smoothness) + b
                )
                controlPoints.add(controlNext)
            }
        }
    }

    /**
     * Spreads x evenly from 0 to width, so 5 values on width 400 give 0,100,200,300,400. y is
     * scaled so max sits at 10% of the height and min at 95% of the height less the stroke width.
     * With height 100 and stroke 2, max maps to 10, min to 93 and the midpoint to 51.5.
     */
    private fun buildPoints(values: FloatArray, width: Int, height: Int) {
        points.clear()

        var min = Float.MAX_VALUE
        var max = 0f
        for (data in values) {
            max = max.coerceAtLeast(data)
            min = min.coerceAtMost(data)
        }

        val yBase = height * 0.1f
        val heightLine = height * 0.85f - strokeWidth

        for (i in values.indices) {
            val point = PointF()
            point.x = width * i.toFloat() / (values.size - 1)
            // When all values are equal the whole line sits at the middle ratio 0.5.
            val ratio = if (max - min == 0f) 0.5f else (values[i] - min) / (max - min)
            point.y = heightLine - ratio * heightLine + yBase
            if (point.y < 0) {
                point.y = 0f
            }
            points.add(point)
        }
    }

    // 绘制曲线
    private fun drawCurve(canvas: Canvas) {
        path.reset()
        var point = points[0]
        path.moveTo(point.x, point.y)

        var i = 0
        // Each step consumes two control points and adds one cubic segment ending at point i/2+1.
        while (i < (points.size - 1) * 2) {
            val control1 = controlPoints[i]
            val control2 = controlPoints[i + 1]
            point = points[i / 2 + 1]
            path.cubicTo(control1.x, control1.y, control2.x, control2.y, point.x, point.y)
            i += 2
        }

        point = points[points.size - 1]
        path.setLastPoint(point.x, point.y)
        canvas.drawPath(path, paint)
    }

    /**
     * Two values are required because x spacing divides by size-1 and the first control reads the
     * next point.
     */
    val hasValues: Boolean
        get() = values != null && values!!.size > 1

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (hasValues) {
            // 只有当数据的最值变化或尚未计算过点时，才重新计算控制点
            if (minValue != values?.min() || maxValue != values?.max() || points.isEmpty()) {
                buildPoints(values!!, measuredWidth, measuredHeight)
                computeControlPoints(points)
                minValue = values?.min()
                maxValue = values?.max()
            }
            drawCurve(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new size invalidates all pixel coordinates; clearing them forces the next onDraw to
        // rebuild.
        points.clear()
    }

    /**
     * Redraws only when the colour actually changes.
     */
    fun setColor(@ColorInt color: Int) {
        if (color != paint.color) {
            paint.color = color
            invalidate()
        }
    }

    /**
     * Clearing points forces a rebuild even if the new array has the same min and max as the old
     * one.
     */
    fun setValues(values: FloatArray) {
        this.values = values
        points.clear()
        invalidate()
    }
}
