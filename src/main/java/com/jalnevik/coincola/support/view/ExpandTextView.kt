/*
 * Text view that folds to `maxCollapsedLines` when its text overflows and switches between folded
 * and full height by setting `maxHeight`. `onMeasure` records the full content height and, while
 * collapsed, the folded measured height. `toggle` and `setCollapsed` then pick one of these
 * heights. Until a measure pass finds overflow, `overflowing` is false and collapsing calls do
 * nothing.
 */
package com.jalnevik.coincola.support.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.jalnevik.coincola.R
import kotlin.jvm.JvmOverloads

class ExpandTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val DEFAULT_COLLAPSED_LINES = 3
    var maxCollapsedLines = DEFAULT_COLLAPSED_LINES
    /**
     * Starts collapsed, so the first overflowing measure folds the text.
     */
    private var collapsed = true
    val isCollapsed: Boolean
        get() = collapsed
    private var overflowing = false
    private var collapsedHeight = 0
    private var expandedHeight = 0

    private fun measureContentHeight(textView: TextView): Int {
        // The top of line `lineCount` is the bottom of the last line, so adding the compound
        // paddings gives the full height. For example, four 20px lines with 8px top and bottom
        // give 96. This needs a non-null layout, so it is called only after `super.onMeasure`.
        val lineTop = textView.layout.getLineTop(textView.lineCount)
        val verticalPadding = textView.compoundPaddingTop + textView.compoundPaddingBottom
        return lineTop + verticalPadding
    }

    fun toggle() {
        setCollapsed(!isCollapsed)
    }

    fun setCollapsed(collapsed: Boolean) {
        // When the text fits, the call is ignored and `collapsed` keeps its old value.
        if (!overflowing) {
            return
        }
        this.collapsed = collapsed
        maxHeight = if (this.collapsed) collapsedHeight else expandedHeight
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (visibility == View.GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Height is forced to wrap content on each pass so that line and height caps decide the
        // size. This needs `layoutParams` to be set, which means the view has a parent.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        maxLines = Int.MAX_VALUE
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: with a limit of 3 and five lines, `expandedHeight` becomes the five-line
        // height. A collapsed view is then remeasured at three lines, and that measured height is
        // stored as `collapsedHeight`.
        if (lineCount <= maxCollapsedLines) {
            overflowing = false
        } else {
            overflowing = true
            expandedHeight = measureContentHeight(this)
            if (collapsed) {
                maxLines = maxCollapsedLines
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // `collapsedHeight` is updated only while folded, so an expanded view keeps the last
            // folded height for the next `setCollapsed(true)`.
            if (collapsed) {
                collapsedHeight = measuredHeight
            }
        }
    }

    init {
        if (attrs != null) {
            val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandTextView)
            // The default of 3 applies when the attribute is not set.
            maxCollapsedLines = a.getInt(0, DEFAULT_COLLAPSED_LINES)
            a.recycle()
        }
        isClickable = true
    }
}
