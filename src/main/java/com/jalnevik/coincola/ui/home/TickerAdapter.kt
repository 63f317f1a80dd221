/*
 * Keeps its own copy of the rows. submitList diffs the old list against the new one and dispatches
 * the changes. Each bind shows the row's own TickerBean, or for a bare SimpleTicker whatever
 * ticker TickerViewModel holds for that symbol at that moment. The click and long-click callbacks
 * receive the row's current adapter position, which getItem maps back to a row.
 */
package com.jalnevik.coincola.ui.home

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.bean.exchange.SimpleTicker
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.ui.home.view.HomeExchangeMarketView
import com.jalnevik.coincola.ui.home.vm.TickerViewModel

/**
 * Ticker rows (coin, price, change): an item that is only a symbol shows the ticker the shared
 * TickerViewModel last loaded for it. submitList tells the rows inserted, moved and removed.
 */
class TickerAdapter : RecyclerView.Adapter<TickerAdapter.Holder>() {

    private var items: List<SimpleTicker> = emptyList()
    private var clickListener: ((Int) -> Unit)? = null
    private var longClickListener: ((Int, View) -> Unit)? = null
    /**
     * This is resolved on first bind from ColaApplication's store owner, so every adapter reads
     * the same TickerViewModel instance.
     */
    private val tickers by lazy { ViewModelProvider(ColaApplication.viewModelStoreOwner)[TickerViewModel::class.java] }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        clickListener = listener
    }

    fun setOnItemLongClickListener(listener: (Int, View) -> Unit) {
        longClickListener = listener
    }

    fun getItem(position: Int): SimpleTicker? = items.getOrNull(position)

    fun submitList(list: List<SimpleTicker>) {
        val old = items
        // The list is copied so that later changes to the caller's list cannot alter the rows
        // DiffUtil compares.
        items = list.toList()
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = items.size
            override fun areItemsTheSame(o: Int, n: Int) = old[o].symbol == items[n].symbol
            // Contents are compared by identity. A new object for the same symbol counts as
            // changed even if it is equal, so the row rebinds whenever its object is replaced.
            override fun areContentsTheSame(o: Int, n: Int) = old[o] === items[n]
        }).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(HomeExchangeMarketView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.row.setSymbol(item.symbol)
        // A bare SimpleTicker has no price of its own, so the lookup returns null until its
        // quote's list has loaded.
        holder.row.setTicker(item as? TickerBean ?: tickers.ticker(item.symbol))
        holder.row.setOnClickListener { clickListener?.invoke(holder.bindingAdapterPosition) }
        holder.row.setOnLongClickListener { v ->
            longClickListener?.invoke(holder.bindingAdapterPosition, v)
            // Returning true consumes the long press, but only when a listener is set.
            longClickListener != null
        }
    }

    class Holder(val row: HomeExchangeMarketView) : RecyclerView.ViewHolder(row)
}
