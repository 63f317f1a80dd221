// Stand-in for zhpan's BannerViewPager (com.github.zhpanvip:BannerViewPager is not served by any registry): a
// ViewPager2 of banner pages with a row of indicator bars, page clicks, and the automatic turn to the next page
// every interval (back to the first when it loops). BaseBannerAdapter and BaseViewHolder are its page adapter.
package com.zhpan.bannerview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class BannerViewPager<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    fun interface OnPageClickListener {
        fun onPageClick(clickedView: View, position: Int)
    }

    private val pager = ViewPager2(context)
    private val indicator = LinearLayout(context)
    private var adapter: BaseBannerAdapter<T>? = null
    private var clickListener: OnPageClickListener? = null
    private var sliderGap = 8
    private var sliderWidth = 24
    private var interval = 3000L
    private var scrollDuration = 500L
    private var autoPlay = true
    private var canLoop = true
    private var looping = false
    private val next = object : Runnable {
        override fun run() {
            val count = data.size
            if (!looping || !autoPlay || count < 2) return
            val position = pager.currentItem + 1
            if (position < count) pager.currentItem = position
            else if (canLoop) pager.setCurrentItem(0, false)
            else return
            postDelayed(this, interval)
        }
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(indicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = drawIndicator()
        })
    }

    /** The pages' items. */
    val data: List<T> get() = adapter?.data ?: emptyList()

    val currentItem: Int get() = pager.currentItem

    fun setIndicatorMargin(left: Int, top: Int, right: Int, bottom: Int) = apply {
        (indicator.layoutParams as LayoutParams).setMargins(left, top, right, bottom)
    }

    fun setIndicatorSliderGap(gap: Int) = apply { sliderGap = gap; drawIndicator() }

    fun setIndicatorSliderWidth(width: Int) = apply { sliderWidth = width; drawIndicator() }

    fun setIndicatorVisibility(visibility: Int) = apply { indicator.visibility = visibility }

    fun setAdapter(adapter: BaseBannerAdapter<T>) = apply {
        this.adapter = adapter
        adapter.clickListener = clickListener
        pager.adapter = adapter
    }

    fun setOnPageClickListener(listener: OnPageClickListener) = apply {
        clickListener = listener
        adapter?.clickListener = listener
    }

    /** The time a page turn takes; ViewPager2 turns pages at its own pace, so it is kept only. */
    fun setScrollDuration(duration: Int) = apply { scrollDuration = duration.toLong() }

    /** The time a page shows before the next. */
    fun setInterval(interval: Int) = apply { this.interval = interval.toLong() }

    fun setAutoPlay(autoPlay: Boolean) = apply { this.autoPlay = autoPlay }

    fun setCanLoop(canLoop: Boolean) = apply { this.canLoop = canLoop }

    /** Shows items as the pages, from the first. */
    fun refreshData(items: List<T>?) {
        adapter?.setData(items ?: emptyList())
        pager.setCurrentItem(0, false)
        drawIndicator()
    }

    /**
     * Unlike the library, where create sets up the pages and then starts the automatic turn when
     * auto play is on, this only shows the items, so pages turn only after startLoop is called.
     */
    fun create(items: List<T>?) = refreshData(items)

    fun startLoop() {
        stopLoop()
        looping = true
        postDelayed(next, interval)
    }

    fun stopLoop() {
        looping = false
        removeCallbacks(next)
    }

    override fun onDetachedFromWindow() {
        stopLoop()
        super.onDetachedFromWindow()
    }

    private fun drawIndicator() {
        indicator.removeAllViews()
        for (i in data.indices) {
            indicator.addView(View(context).apply {
                // The bars here are always white for the current page and grey for the rest, and
                // as tall as the gap but at least 4 px; the library draws its indicator in the
                // colours and height set through its own setters, which this stub does not take.
                setBackgroundColor(if (i == pager.currentItem) Color.WHITE else Color.GRAY)
            }, LinearLayout.LayoutParams(sliderWidth, sliderGap.coerceAtLeast(4)).apply { marginEnd = sliderGap })
        }
    }
}

abstract class BaseBannerAdapter<T> : RecyclerView.Adapter<BaseViewHolder<T>>() {

    var data: List<T> = emptyList()
        private set
    internal var clickListener: BannerViewPager.OnPageClickListener? = null

    fun setData(items: List<T>) {
        data = items.toList()
        notifyDataSetChanged()
    }

    abstract fun getLayoutId(viewType: Int): Int

    abstract fun bindData(holder: BaseViewHolder<T>, data: T, position: Int, pageSize: Int)

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BaseViewHolder<T>(LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false))

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        bindData(holder, data[position], position, data.size)
        holder.itemView.setOnClickListener { clickListener?.onPageClick(it, holder.bindingAdapterPosition) }
    }
}

open class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun <V : View> findViewById(id: Int): V = itemView.findViewById(id)
}
