package com.jalnevik.coincola.ui.common

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.view.SideBarSortView
import org.robolectric.Shadows.shadowOf
import java.time.Duration


/**
 * Types into a search field and lets its debounce pass.
 */
internal fun EditText.type(text: String) {
    setText(text)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
}

internal fun RecyclerView.layOut() {
    measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 8000)
}

private fun RecyclerView.row(position: Int): View {
    layOut()
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * The rows of a picker list as "group title|name|detail", with a "*" on the marked choice.
 */
internal fun RecyclerView.rows(): List<String> = (0 until adapter!!.itemCount).map { position ->
    val row = row(position)
    fun text(id: Int) = row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text else "" }
    "${text(R.id.tv_group)}|${text(R.id.tv_name)}|${text(R.id.tv_detail)}" +
        if (row.findViewById<View>(R.id.iv_checked).visibility == View.VISIBLE) "*" else ""
}

internal fun RecyclerView.tap(position: Int) {
    row(position).findViewById<View>(R.id.layout_item).performClick()
}

/**
 * Jumps to the list's end, then scrolls back up (settling, as after a fling) until the row at
 * position is at the top; gives the letter the index bar then marks.
 */
internal fun RecyclerView.scrollUpTo(position: Int, bar: SideBarSortView): String {
    scrollToPosition(adapter!!.itemCount - 1)
    shadowOf(Looper.getMainLooper()).idle()
    smoothScrollToPosition(position)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    return ('A' + SideBarSortView::class.java.getDeclaredField("selectedIndex").apply { isAccessible = true }.getInt(bar)).toString()
}
