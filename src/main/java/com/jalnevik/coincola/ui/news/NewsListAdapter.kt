/*
 * Holds the news flashes in a public list that NewsListItemDecoration reads by position to draw
 * its headers, so both see the same order. setNewData replaces the list and redraws every row;
 * addData appends a page and notifies only the inserted range. The expanded flag lives on each
 * LiveNewsBean, so it survives rebinding and recycling.
 */
package com.jalnevik.coincola.ui.news

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.news.LiveNewsBean
import com.jalnevik.coincola.databinding.ItemLiveNewsBinding
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.utils.ActivityNavigator

/**
 * The news flashes, newest first, grouped by day (LiveNewsBean.groupName; NewsListItemDecoration
 * draws the day headers). A tap expands or folds a flash's text; share opens its share card.
 */
class NewsListAdapter(private val context: Context) : RecyclerView.Adapter<NewsListAdapter.Holder>() {

    /**
     * Public so the decoration can read group names. Change it only through the methods below, so
     * adapter notifications stay in step with the list.
     */
    val data = ArrayList<LiveNewsBean>()

    fun setNewData(list: List<LiveNewsBean>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<LiveNewsBean>) {
        val start = data.size
        data.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemLiveNewsBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = data[position]
        holder.binding.tvTime.text = TimeUtil.format(bean.created, "HH:mm")
        holder.binding.tvTitle.text = bean.title
        holder.binding.tvContent.text = bean.content
        // A folded flash shows at most three lines.
        holder.binding.tvContent.maxLines = if (bean.isExpanded) Int.MAX_VALUE else 3
        holder.itemView.setOnClickListener {
            bean.isExpanded = !bean.isExpanded
            // Reads the position at tap time rather than the bound one, because the row may have
            // moved since it was bound.
            notifyItemChanged(holder.bindingAdapterPosition)
        }
        holder.binding.btnShare.setOnClickListener {
            ActivityNavigator.start(context, LiveNewsShareActivity.createIntent(context, bean))
        }
    }

    class Holder(val binding: ItemLiveNewsBinding) : RecyclerView.ViewHolder(binding.root)
}
