package com.jalnevik.coincola.ui.home.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.other.NoticeBean
import com.jalnevik.coincola.ui.home.view.NoticesTextSwitcher

/**
 * Notices (or blog posts) turning one at a time in a NoticesView: each shows its title, and a
 * tap hands on the NoticeBean.
 */
class NoticeListAdapter(private val context: Context?) : NoticesTextSwitcher.NoticeAdapter() {

    private var notices: List<NoticeBean> = emptyList()

    fun setData(data: List<NoticeBean>?) {
        notices = data.orEmpty()
        notifyDataSetChanged()
    }

    override fun getCount() = notices.size

    override fun getItem(position: Int): NoticeBean = notices[position]

    override fun getItemText(position: Int): CharSequence? = notices[position].title

    override fun createView(): View = noticeTextView(context!!)
}

/** A notice row: one line of text, cut at its end. */
internal fun noticeTextView(context: Context) = TextView(context).apply {
    setSingleLine()
    ellipsize = TextUtils.TruncateAt.END
    setTextColor(context.getColor(R.color.text_black))
}
