/*
 * Wraps a ViewPager2 so its height follows one page. Callers set the adapter and callbacks through
 * the delegates, then call measureChildAtPosition. That call measures that page at the container's
 * width and copies the height to both the pager and this container.
 */
package com.jalnevik.coincola.ui.home.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.jalnevik.coincola.lib.utils.logger.Logger

class WrapContentViewPager2Container @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val viewPager = ViewPager2(context)

    init {
        viewPager.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
        addView(viewPager)
    }

    /**
     * Reads the container's current width, so it needs a finished layout. UNSPECIFIED lets the
     * page report its full content height.
     */
    private fun remeasureHeight(view: View) {
        // 1. 按容器宽度测量当前页的高度
        val widthSpec = MeasureSpec.makeMeasureSpec(
            width, MeasureSpec.EXACTLY
        )
        val heightSpec = MeasureSpec.makeMeasureSpec(
            0, MeasureSpec.UNSPECIFIED
        )

        view.measure(widthSpec, heightSpec)
        Logger.d(
            TAG, "height = ${viewPager.layoutParams.height}  measuredHeight = ${view.measuredHeight}"
        )
        // 2. 更新自身高度为当前页的测量高度
        if (viewPager.layoutParams.height != view.measuredHeight) {
            viewPager.layoutParams = viewPager.layoutParams.apply {
                height = view.measuredHeight
            }
            layoutParams = layoutParams.apply {
                height = view.measuredHeight
            }
        }
    }

    fun getViewPager2() = viewPager

    fun addOnPageChangeCallback(callback: ViewPager2.OnPageChangeCallback) {
        viewPager.registerOnPageChangeCallback(callback)
    }

    fun setCurrentItem(item: Int, smoothScroll: Boolean = true) {
        // Indices at or past the item count, and any index while no adapter is set, are ignored.
        if (item < (viewPager.adapter?.itemCount ?: 0)) {
            viewPager.setCurrentItem(item, smoothScroll)
        }
    }

    fun measureChildAtPosition(position: Int) {
        // The first child of ViewPager2 is its RecyclerView. An unbound position yields no holder,
        // and nothing is measured.
        val recyclerView = viewPager.getChildAt(0) as RecyclerView
        val childView = recyclerView.findViewHolderForAdapterPosition(position)?.itemView
        // Posting delays measuring until the current layout pass ends.
        childView?.post {
            remeasureHeight(childView)
        }
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        viewPager.adapter = adapter
    }

    fun getCurrentItem() = viewPager.currentItem

    fun setOrientation(orientation: Int) {
        viewPager.orientation = orientation
    }

    companion object {
        private const val TAG = "WrapContentViewPager2Container"
    }

}
