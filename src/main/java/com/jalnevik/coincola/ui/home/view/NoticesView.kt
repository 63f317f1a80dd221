/*
 * Shows an icon, a NoticesTextSwitcher cycling the adapter's notices, and a more view shown only
 * when there is more than one notice. setAdapter wires the switcher, click routing and a data-set
 * observer, so the more view and padding follow the item count on each change. Flipping runs only
 * between startFlipping and stopFlipping.
 */
package com.jalnevik.coincola.ui.home.view

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.other.NoticeBean
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.utils.UrlRouter

class NoticesView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val textSwitcher: NoticesTextSwitcher
    private val moreView: View
    private val iconView: ImageView
    private var adapter: NoticesTextSwitcher.NoticeAdapter? = null
    private var itemClickListener: NoticesTextSwitcher.OnItemClickListener? = null

    init {
        inflate(context, R.layout.main_home_notices, this)
        textSwitcher = findViewById(R.id.sw_notices)
        moreView = findViewById(R.id.iv_more)
        iconView = findViewById(R.id.iv_icon)
    }

    /**
     * With no adapter the count is 0. Hiding the more view adds 16dp right padding in its place,
     * so one notice gives GONE plus padding, and three give VISIBLE and none.
     */
    private fun updateMoreVisibility() {
        if ((adapter?.count ?: 0) > 1) {
            moreView.visibility = View.VISIBLE
            setPadding(0, 0, 0, 0)
        } else {
            moreView.visibility = View.GONE
            setPadding(0, 0, SystemUtils.dip2px(16f), 0)
        }
    }

    fun setAdapter(adapter: NoticesTextSwitcher.NoticeAdapter) {
        this.adapter = adapter
        textSwitcher.setAdapter(adapter)
        textSwitcher.setOnItemClickListener(object : NoticesTextSwitcher.OnItemClickListener {
            override fun onItemClick(view: View, data: Any) {
                // The listener is read at click time, so one set after setAdapter still takes
                // over. Without it, data that is not a NoticeBean passes a null url.
                itemClickListener?.onItemClick(view, data) ?: run {
                    UrlRouter.open(context, (data as? NoticeBean)?.url)
                }
            }
        })
        // A new observer is added on each call; none from an earlier adapter is removed.
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                updateMoreVisibility()
            }

            override fun onInvalidated() {
                super.onInvalidated()
                updateMoreVisibility()
            }
        })
        // The observer only fires on later changes, so the current count is applied now.
        updateMoreVisibility()
    }

    fun setOnItemClickListener(onItemClickListener: NoticesTextSwitcher.OnItemClickListener) {
        itemClickListener = onItemClickListener
    }

    fun setIconRes(@DrawableRes resId: Int) {
        iconView.setImageResource(resId)
    }

    fun setMoreClickListener(clickListener: OnClickListener) {
        moreView.setOnClickListener(clickListener)
    }

    fun startFlipping() {
        textSwitcher.startAutoFlip()
    }

    fun stopFlipping() {
        textSwitcher.stopAutoFlip()
    }

}
