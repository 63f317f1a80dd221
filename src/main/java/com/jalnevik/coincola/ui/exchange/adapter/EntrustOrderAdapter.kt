/*
 * Keeps its own list of orders, which subclasses replace through setData or extend through
 * addData. Each bind reads every shown field straight from the order and the row's context. Clicks
 * go to one optional listener with the view and the row's current position. Because the listener
 * is looked up when a click happens, one set after binding still receives it.
 */
package com.jalnevik.coincola.ui.exchange.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.ExchangeOrderBean
import com.jalnevik.coincola.bean.exchange.OrderStatus
import com.jalnevik.coincola.databinding.ItemEntrustOrderBinding
import com.jalnevik.coincola.lib.utils.TimeUtil

/**
 * One row per order: side and type, pair, time, price, filled of ordered quantity, and status.
 */
open class EntrustOrderAdapter : RecyclerView.Adapter<EntrustOrderAdapter.Holder>() {

    private val orders = ArrayList<ExchangeOrderBean>()
    private var listener: ((View, Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (View, Int) -> Unit) {
        this.listener = listener
    }

    fun getItem(position: Int): ExchangeOrderBean? = orders.getOrNull(position)

    /**
     * Replaces the whole list and redraws every row. The elements are copied into the adapter's
     * own list, so later changes to the list passed in do not show here.
     */
    fun setData(data: List<ExchangeOrderBean>) {
        orders.clear()
        orders.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Appends a page and announces only the new range. For example, 20 rows plus 5 new ones
     * announce positions 20 through 24.
     */
    fun addData(data: List<ExchangeOrderBean>) {
        val start = orders.size
        orders.addAll(data)
        notifyItemRangeInserted(start, data.size)
    }

    /**
     * Open so that a subclass keeping a wider list can clear that list too.
     */
    open fun clear() = setData(emptyList())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemEntrustOrderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val order = orders[position]
        val context = holder.itemView.context
        holder.binding.tvOrderType.text = order.getOrderType(context)
        holder.binding.tvOrderType.setTextColor(context.getColor(if (order.isSideBuy) R.color.exchange_green_primary else R.color.exchange_red_primary))
        // The pair is shown with a slash, for example BTC_USDT as BTC/USDT.
        holder.binding.tvSymbol.text = order.symbol.replace("_", "/")
        holder.binding.tvTime.text = TimeUtil.format(order.created, "MM-dd HH:mm:ss")
        // A null price shows the market-price label instead of a number.
        holder.binding.tvPrice.text = order.price?.toPlainString() ?: context.getString(R.string.exchange_price_select_market)
        // Shows filled over ordered. The executed quantity defaults to 0, and the total falls back
        // from quantity to amount, then to blank. For example, 0.5 filled of 2 shows "0.5 / 2",
        // and no quantity or amount shows "0 / ".
        holder.binding.tvQuantity.text = "${order.executed_quantity ?: "0"} / ${order.quantity ?: order.amount ?: ""}"
        // Filled and the two partial states get their own labels, and cancelled and rejected share
        // one. Every other status shows the cancel text.
        holder.binding.tvStatus.text = when (order.status) {
            OrderStatus.FILLED -> context.getString(R.string.order_dealed)
            OrderStatus.CANCELLED, OrderStatus.REJECTED -> context.getString(R.string.order_canceled)
            OrderStatus.PARTIALLY_FILLED_ENDED, OrderStatus.PARTIALLY_FILLED_MATCHING -> context.getString(R.string.order_part_completed)
            else -> context.getString(R.string.cancel)
        }
        // The position is taken when the click happens, since the list may have changed after this
        // bind.
        holder.itemView.setOnClickListener { v -> listener?.invoke(v, holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = orders.size

    class Holder(val binding: ItemEntrustOrderBinding) : RecyclerView.ViewHolder(binding.root)
}
