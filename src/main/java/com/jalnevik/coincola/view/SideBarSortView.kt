/*
 * Draws the letters A to Z as a centred vertical column of square cells, with a filled circle
 * behind the selected letter, and turns touches into letter selections. onDraw computes topOffset,
 * the space above the column, and onTouchEvent reuses it to map a finger's y position to a cell,
 * so touches map correctly only after a draw. Dragging reports each letter under the finger to the
 * OnIndexChangedListener, and lifting or cancelling reports the end. selectLetter moves the
 * highlight without any callback.
 */
package com.jalnevik.coincola.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.jalnevik.coincola.R

class SideBarSortView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val letters = arrayOf(
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
        "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
        "U", "V", "W", "X", "Y", "Z"
    )

    private var selectedIndex = 0
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var indexChangedListener: OnIndexChangedListener? = null

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cellRect = RectF()

    private var textSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, 10f, resources.displayMetrics
    )
    private var cellSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 14f, resources.displayMetrics
    )
    private var cellGap = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics
    )

    @ColorInt
    private var highlightColor = ContextCompat.getColor(context, R.color.blue_primary)

    @ColorInt
    private var selectedTextColor = Color.WHITE

    @ColorInt
    private var textColor = ContextCompat.getColor(context, R.color.grey_26)

    private var topOffset = 0f

    /**
     * Only exact matches against the uppercase letters change the selection; any other string
     * leaves it as it is.
     */
    fun selectLetter(word: String) {
        for ((index, letter) in letters.withIndex()) {
            if (letter == word && selectedIndex != index) {
                selectedIndex = index
                invalidate()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 26 cells of 14dp plus 25 gaps of 2dp make 414dp. If the view is shorter than that,
        // topOffset goes negative and the column overflows the top and bottom equally.
        val totalHeight = cellSize * letters.size + cellGap * (letters.size - 1)
        topOffset = (height - totalHeight) / 2

        for (index in letters.indices) {
            val top = index * cellSize + index * cellGap + topOffset
            val left = (width - cellSize) / 2
            cellRect.set(left, top, left + cellSize, top + cellSize)

            if (index == selectedIndex) {
                textPaint.color = selectedTextColor
                canvas.drawCircle(
                    cellRect.centerX(), cellRect.centerY(),
                    cellRect.width() / 2, circlePaint
                )
            } else {
                textPaint.color = this.textColor
            }

            // Offset from the cell centre to the baseline: with font top -10 and bottom 3, -3 + 13
            // / 2 = 3.5, so the baseline sits 3.5px below the centre.
            val offsetY = textPaint.fontMetrics.run { -bottom + (bottom - this.top) / 2 }
            val baseline = cellRect.centerY() + offsetY
            canvas.drawText(letters[index], cellRect.centerX(), baseline, textPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Multiplying and dividing by letters.size cancel, leaving the cell pitch. With
                // cellSize + cellGap = 16px and topOffset 10, y = 50 gives 40 / 16 = 2.5,
                // truncated to 2, which is C. A y up to one pitch above the column also truncates
                // to 0.
                val index = (((event.y - topOffset) / ((cellSize + cellGap) * letters.size)) * letters.size).toInt()
                if (index in letters.indices) {
                    // The listener fires on every down and move inside the column, even when the
                    // letter has not changed, and it fires before selectedIndex is updated.
                    indexChangedListener?.onLetterSelected(letters[index])
                    selectedIndex = index
                    invalidate()
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                indexChangedListener?.onSelectionEnd()
            }

            else -> {}
        }
        // Always consuming the event keeps the whole gesture coming to this view, including moves
        // and the final up or cancel.
        return true
    }

    fun setOnIndexChangedListener(listener: OnIndexChangedListener) {
        indexChangedListener = listener
    }

    init {
        circlePaint.color = highlightColor
        textPaint.run {
            // Qualified because inside run the bare name refers to the paint's own textSize.
            textSize = this@SideBarSortView.textSize
            isAntiAlias = true
            typeface = Typeface.DEFAULT
            textAlign = Paint.Align.CENTER
        }
    }
}
