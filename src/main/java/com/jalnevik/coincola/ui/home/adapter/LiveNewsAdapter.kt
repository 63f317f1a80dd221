package com.jalnevik.coincola.ui.home.adapter

import android.content.Context
import android.view.View
import com.jalnevik.coincola.bean.news.LiveNewsBean
import com.jalnevik.coincola.ui.home.view.NoticesTextSwitcher

/**
 * Live news flashes turning one at a time: each shows its title (or its text when untitled), and
 * a tap hands on the LiveNewsBean.
 */
class LiveNewsAdapter(private val context: Context?) : NoticesTextSwitcher.NoticeAdapter() {

    private var news: List<LiveNewsBean> = emptyList()

    fun setData(data: List<LiveNewsBean>?) {
        news = data.orEmpty()
        notifyDataSetChanged()
    }

    override fun getCount() = news.size

    override fun getItem(position: Int): LiveNewsBean = news[position]

    override fun getItemText(position: Int): CharSequence? = news[position].title?.takeIf { it.isNotEmpty() } ?: news[position].content

    override fun createView(): View = noticeTextView(context!!)
}
