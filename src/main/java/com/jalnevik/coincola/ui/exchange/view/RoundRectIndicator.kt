/*
 * Custom view that draws a row of equal-width rounded rectangles, one per item, with the current
 * one in a distinct colour. Sizes and colours start from dp defaults, and init may override them
 * from XML attributes. onMeasure derives the width from the item count, and onDraw paints each
 * rectangle at full measured height. The two setters trigger a redraw or a relayout.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.jalnevik.coincola.R
import kotlin.jvm.JvmOverloads

/**
 * 使用圆角指示器
 *
 */
class RoundRectIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // 画笔
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 圆角矩形
    private val rect = RectF()

    // 参数属性
    private var indicatorWidth = dpToPx(20f)    // 单个指示器宽度（dp转px）
    /**
     * All three sizes hold pixels: the defaults are converted here, and getDimension in init also
     * returns pixels.
     */
    private var spacing = dpToPx(8f)           // 间距（dp转px）
    private var cornerRadius = dpToPx(3f)      // 圆角半径（dp转px）
    private var inactiveColor = Color.LTGRAY   // 非活动状态颜色
    private var activeColor = Color.GRAY        // 活动状态颜色
    private var itemCount = 3              // 指示器数量
    private var currentPosition = 0        // 当前选中位置

    init {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.RoundRectIndicator,
            defStyleAttr,
            0
        )

        // 读取自定义属性（按 R.styleable.RoundRectIndicator 中的下标）
        indicatorWidth = typedArray.getDimension(
            4,
            indicatorWidth
        )
        spacing = typedArray.getDimension(
            3,
            spacing
        )
        cornerRadius = typedArray.getDimension(
            0,
            cornerRadius
        )
        inactiveColor = typedArray.getColor(
            5,
            inactiveColor
        )
        activeColor = typedArray.getColor(
            6,
            activeColor
        )
        itemCount = typedArray.getInt(
            2,
            itemCount
        )
        currentPosition = typedArray.getInt(
            1,
            currentPosition
        )

        // Recycling returns the TypedArray to the system pool; it must not be read after this.
        typedArray.recycle()
    }

    // 辅助方法：dp转px
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        for (i in 0 until itemCount) {
            paint.color = if (i == currentPosition) activeColor else inactiveColor

            // Each slot advances by width plus spacing. With 20dp width, 8dp spacing and density
            // 2, item 2 spans 112px to 152px.
            val left = i * (indicatorWidth + spacing)
            val top = 0f
            val right = left + indicatorWidth
            val bottom = measuredHeight.toFloat()

            rect.set(left, top, right, bottom)

            // 绘制圆角矩形
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        }
    }

    /**
     * Width is the item count times the indicator width plus one gap fewer than the items: 3 items
     * of 20dp with 8dp gaps give 76dp. Height takes the spec's size whatever its mode, and padding
     * is not counted.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 计算总宽度
        val totalWidth = (indicatorWidth * itemCount) + (spacing * (itemCount - 1))

        // 设置测量尺寸
        setMeasuredDimension(
            totalWidth.toInt(),
            View.MeasureSpec.getSize(heightMeasureSpec)
        )
    }

    // 对外公开方法
    fun setCurrentPosition(position: Int) {
        // Out-of-range or unchanged positions are ignored. A valid change only redraws, since the
        // size does not depend on the position.
        if (position in 0 until itemCount && position != currentPosition) {
            currentPosition = position
            invalidate()
        }
    }

    fun setItemCount(count: Int) {
        // Counts of zero or below are ignored. A change needs requestLayout because the measured
        // width depends on the count.
        if (count > 0 && count != itemCount) {
            itemCount = count
            requestLayout()
            invalidate()
        }
    }
}
