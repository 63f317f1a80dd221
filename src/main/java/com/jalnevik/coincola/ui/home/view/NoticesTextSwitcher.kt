/*
 * Cycles notice texts supplied by a NoticeAdapter at a fixed interval, sliding each new text up
 * from below while the old one slides up and out. setAdapter builds the two TextView children once
 * through the adapter's createView, then sets the animations and click handling. It also starts
 * flipping and registers an observer so that any data change restarts the cycle. Flipping runs as
 * one self-reposting Runnable on the view's message queue, which stopAutoFlip removes.
 */
package com.jalnevik.coincola.ui.home.view

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.BaseAdapter
import android.widget.TextSwitcher
import android.widget.TextView
import kotlin.jvm.JvmOverloads

class NoticesTextSwitcher @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextSwitcher(context, attrs) {

    companion object {
        private const val IN_DURATION_MS = 600L
        private const val OUT_DURATION_MS = 300L
    }

    /**
     * 文本列表的适配器。
     */
    var adapter: NoticeAdapter? = null
        private set

    /**
     * Created on the first setAdapter and moved to each later adapter, after being unregistered
     * from the previous one.
     */
    private var dataSetObserver: DataSetObserver? = null

    /**
     * 当前展示的列表项下标。
     */
    private var currentIndex = 0

    /**
     * 列表项单击事件监听器。
     */
    private var itemClickListener: OnItemClickListener? = null

    /**
     * 轮播间隔。
     */
    private var delayTime = 3000L

    /**
     * 自动翻页任务。
     */
    private val autoFlipTask: Runnable = object : Runnable {
        override fun run() {
            showNextItem()
            // 消息队列中仅保留一个task。
            if ((adapter?.count ?: 0) > 1) {
                // With a single item the task flips once and is not reposted. With no items it
                // shows nothing and stops.
                postDelayed(this, delayTime)
            }
        }
    }

    /**
     * 创建列表项视图。
     *
     * @return 返回的视图背景透明。视图内边距为零。
     */
    private fun createItemView(): View? {
        // Only invoked by the factory set in setupAnimations, which runs after adapter is
        // assigned, so the non-null assertion holds there.
        return adapter!!.createView()
    }

    /**
     * 设置翻页动画。
     */
    private fun setupAnimations() {
        // 创建列表项视图。必须在设置翻页动画前设置这个工厂。
        // A later adapter keeps the two views made for the first one.
        if (childCount == 0) setFactory { createItemView() }

        // The height is the slide distance. Before layout it is 0, so measure(0, 0), an
        // unspecified size, supplies the content's natural height instead.
        var transAnimHeight = height
        if (transAnimHeight <= 0) {
            measure(0, 0)
            transAnimHeight = measuredHeight
        }

        // 显示下一项：从下向上滚动。
        val inAnim: Animation = TranslateAnimation(
            Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, transAnimHeight.toFloat(),
            Animation.ABSOLUTE, 0f
        )
        inAnim.duration = IN_DURATION_MS
        // 隐藏当前项：向上滚出。
        val outAnim: Animation = TranslateAnimation(
            Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, -transAnimHeight.toFloat()
        )
        outAnim.duration = OUT_DURATION_MS
        setInAnimation(inAnim)
        setOutAnimation(outAnim)

        // Replaced on each setAdapter. A click reports the visible child's tag, but only after a
        // flip has set one, because the initial children carry none.
        setOnClickListener {
            currentView?.let { current ->
                val data = current.tag
                if (itemClickListener != null && data != null) {
                    itemClickListener!!.onItemClick(current, current.tag)
                }
            }
        }
    }

    /**
     * 切换到下一项。
     */
    fun showNextItem() {
        // The index is advanced before use and is not reset by setAdapter. With 3 items and index
        // 0, the flips show 1, 2, 0, 1. An index at or past the last position wraps to 0.
        val total = adapter?.count ?: 0
        if (total > 0) {
            // 循环显示列表，到最后一项后回到第一项。
            currentIndex = if (currentIndex < total - 1) currentIndex + 1 else 0

            // nextView is the hidden child. Filling it before showNext makes the in-animation
            // bring in the new text.
            val currentView = nextView
            if (currentView is TextView) {
                currentView.tag = adapter?.getItem(currentIndex)
                currentView.text = adapter?.getItemText(currentIndex)
                showNext()
            }
        }
    }

    /**
     * 开始自动翻页。
     */
    fun startAutoFlip() {
        // Removing first keeps at most one copy of the task queued. post then runs the first flip
        // on the next loop pass rather than after delayTime.
        stopAutoFlip()

        if (adapter == null) {
            // 没有设置适配器时，不能执行翻页任务。
            return
        }

        //stopAutoFlip方法中将翻页任务全部移除了，所以此时消息队列中只有一个task。
        post(autoFlipTask)
    }

    /**
     * 停止自动翻页。
     */
    fun stopAutoFlip() {
        removeCallbacks(autoFlipTask)
    }

    /**
     * 设置列表适配器。同时开始自动翻页。
     *
     * @param adapter
     */
    fun setAdapter(adapter: NoticeAdapter) {
        dataSetObserver?.let { this.adapter?.unregisterDataSetObserver(it) }
        this.adapter = adapter

        setupAnimations()
        startAutoFlip()

        if (null == dataSetObserver) {
            dataSetObserver = object : DataSetObserver() {
                // Restarting here also resumes flipping if a count of 0 or 1 had stopped the
                // reposting.
                override fun onChanged() {
                    startAutoFlip()
                }

                override fun onInvalidated() {
                    startAutoFlip()
                }
            }
        }

        adapter.registerDataSetObserver(dataSetObserver)
    }

    /**
     * 设置翻页时间间隔。
     *
     * @param delayTime
     */
    fun setDelayTime(delayTime: Long) {
        // Takes effect at the next repost. An already queued flip keeps its old delay.
        this.delayTime = delayTime
    }

    /**
     * 设置列表项单击事件监听器。
     *
     * @param onItemClickListener
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.itemClickListener = onItemClickListener
    }

    /**
     * 列表项单击事件监听器。
     */
    interface OnItemClickListener {
        /**
         * 单击了列表项。
         *
         * @param view 列表项视图。
         * @param data 添加到列表项视图中的附加数据。此数据由适配器提供，
         * 与 [NoticeAdapter.getItem] 的返回值一致。
         */
        fun onItemClick(view: View, data: Any)
    }

    /**
     * 定制显示在 [NoticesTextSwitcher] 上的信息的适配器。
     */
    abstract class NoticeAdapter : BaseAdapter() {
        /**
         * 创建列表项视图。
         * 必须创建 [TextView] 类型的列表项视图。
         *
         * 父类内的默认实现不支持列表项视图。
         *
         * @return 返回的视图背景必须透明。视图内边距为零。
         */
        open fun createView(): View? {
            return null
        }

        /**
         * 列表项的文本。
         *
         * @param position 下标。
         * @return 列表项显示的文本。
         */
        open fun getItemText(position: Int): CharSequence? {
            return ""
        }

        /**
         * The switcher never calls getView. Its items come from createView, getItemText and
         * getItem.
         */
        override fun getView(position: Int, convertView: View, parent: ViewGroup): View {
            return convertView
        }

        override fun getItemId(position: Int): Long {
            return 0
        }
    }
}
