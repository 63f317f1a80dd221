/*
 * Text view that folds to a line limit only when its text needs more lines than that, and shows
 * every line while `isExpanded` is true. `onMeasure` first measures with no line limit to learn
 * the real line count. When collapsed and over the limit, it measures again with `maxLines`
 * capped. Setting `isExpanded` forces a new layout and notifies the listener. Each collapsed
 * measure pass also reports through the listener whether folding is needed.
 */
package com.jalnevik.coincola.support.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.jalnevik.coincola.R
import kotlin.jvm.JvmOverloads

/**
 * 自适应展开收起的文本视图，默认折叠态为显示两行，展开态为显示全部，可用通过xml设置收起时默认显示行数
 */
class AutoFoldTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        // 默认折叠态显示的文本行数
        private const val DEFAULT_COLLAPSED_LINES = 2
    }

    /**
     * 收起时，最大显示行数
     */
    private var maxCollapsedLines = DEFAULT_COLLAPSED_LINES

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.AutoFoldTextView)
            // The XML value is read only when attrs exist; a view built in code keeps the default
            // until setMaxCollapsedLines is called.
            maxCollapsedLines = a.getInt(0, DEFAULT_COLLAPSED_LINES)
            a.recycle()
        }
        // Marks the view clickable, so it takes touch clicks even before a click listener is set.
        isClickable = true
    }

    /**
     * Only the stored limit changes here; `requestLayout` makes the next `onMeasure` apply it. For
     * example, changing the limit from 2 to 4 on a six-line text refolds it to four lines.
     */
    fun setMaxCollapsedLines(maxLines: Int) {
        maxCollapsedLines = maxLines
        requestLayout()
    }

    /**
     * TextView当前是否展开
     */
    var isExpanded = false
        set(value) {
            // The equality guard means that assigning the current value again neither relayouts
            // nor calls the listener.
            if (field != value) {
                field = value
                requestLayout()
                listener?.onExpandedChanged(field)
            }
        }

    /**
     * 文本行数是否超过收起时的最大显示行数
     */
    var isOverflowing = false
        private set

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isExpanded) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // 允许显示最大的无限行数
            maxLines = Integer.MAX_VALUE
        } else {
            // 先测量以判断是否有超过允许的最大折叠态
            maxLines = Integer.MAX_VALUE
            // Measuring at unlimited lines first makes `lineCount` reflect the whole text. For
            // example, five lines with a limit of 2 give `isOverflowing` true and a second pass at
            // 2 lines. Two lines with a limit of 2 give false and one pass only.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // 如果有超过，则设置为折叠态显示
            isOverflowing = lineCount > maxCollapsedLines
            // This fires on every collapsed measure pass, not only on change. While expanded it is
            // not called, and `isOverflowing` keeps the value from the last collapsed pass.
            listener?.onCollapseRequiredChanged(isOverflowing)
            if (isOverflowing) {
                // 测量时改变最大显示行数
                maxLines = maxCollapsedLines
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    private var listener: OnExpandStateChangeListener? = null

    fun setOnExpandStateChangeListener(listener: OnExpandStateChangeListener) {
        this.listener = listener
        // The new listener is told the current need at once: true only if overflowing and not
        // expanded. Before the first measure `isOverflowing` is still false, so it hears false.
        listener.onCollapseRequiredChanged(isOverflowing && !isExpanded)
    }

    interface OnExpandStateChangeListener {
        /**
         * TextView当前状态改变时回调
         * @param isExpanded 当前TextView展开状态
         */
        fun onExpandedChanged(isExpanded: Boolean)

        /**
         * 回调TextView是否需要折叠
         * @param isRequired TextView当前是否需要折叠
         */
        fun onCollapseRequiredChanged(isRequired: Boolean)
    }
}
