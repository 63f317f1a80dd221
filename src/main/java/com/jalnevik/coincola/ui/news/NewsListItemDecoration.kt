package com.jalnevik.coincola.ui.news

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.lib.utils.SystemUtils

/**
 * The day headers of NewsListAdapter: room above the first flash of each day, and that day's name
 * drawn there; the header of the day at the top stays pinned until the next day's header pushes it
 * up.
 */
class NewsListItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val height = SystemUtils.dip2px(32f)
    private val padding = SystemUtils.dip2px(16f).toFloat()
    private val background = Paint().apply { color = Color.parseColor("#FFF2F4F7") }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF333333")
        textSize = SystemUtils.dip2px(14f).toFloat()
    }

    private fun group(parent: RecyclerView, position: Int): String? =
        (parent.adapter as? NewsListAdapter)?.data?.getOrNull(position)?.groupName

    /** Whether the flash at position starts a day. */
    fun isGroupStart(parent: RecyclerView, position: Int): Boolean =
        position == 0 || group(parent, position) != group(parent, position - 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && isGroupStart(parent, position)) outRect.top = height
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            var bottom = child.top.toFloat()
            if (i == 0) {
                // The top day's header sticks to the top, pushed up by the next day's header.
                bottom = maxOf(height.toFloat(), bottom)
                val next = parent.getChildAt(1)
                val nextPosition = next?.let { parent.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
                if (next != null && nextPosition != RecyclerView.NO_POSITION && isGroupStart(parent, nextPosition)) {
                    bottom = minOf(bottom, next.top.toFloat() - height)
                }
            } else if (!isGroupStart(parent, position)) {
                continue
            }
            c.drawRect(0f, bottom - height, parent.width.toFloat(), bottom, background)
            c.drawText(group(parent, position).orEmpty(), padding, bottom - (height - text.textSize) / 2, text)
        }
    }
}
