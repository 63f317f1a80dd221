/*
 * Fills order rows from a private list. For each row it first decides whether the signed-in user
 * is the buyer, and from that picks the buy or sell wording, the stage text for that side and the
 * counterparty. setData replaces the list and addData extends it; markAllAsRead zeroes the unread
 * counts and reports to the optional ListRefreshListener. A tap builds an /otc/order link carrying
 * the chat id and hands it to UrlRouter.
 */
package com.jalnevik.coincola.ui.order.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.order.AdTradeItemBean
import com.jalnevik.coincola.databinding.ItemOrderListBinding
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.ui.order.OrderListFragment
import com.jalnevik.coincola.utils.OtcStageUtils
import com.jalnevik.coincola.utils.UrlRouter
import session.UserSession

/**
 * The order rows of one tab: the signed-in user's side, coin, stage, amounts, counterparty, time
 * and unread count. A tap opens the order's chat through its cc:// link.
 */
class OrderListAdapter : RecyclerView.Adapter<OrderListAdapter.ViewHolder>() {

    private val items = ArrayList<AdTradeItemBean>()
    /**
     * Optional; with no listener set, markAllAsRead still clears the counts.
     */
    private var listRefreshListener: OrderListFragment.ListRefreshListener? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<AdTradeItemBean>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<AdTradeItemBean>) {
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun setListRefreshListener(listener: OrderListFragment.ListRefreshListener?) {
        listRefreshListener = listener
    }

    /**
     * Clears every row's unread count and tells the listener that nothing is unread.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun markAllAsRead() {
        // Changes the beans in place, so anything else holding them also sees the zero counts.
        items.forEach { it.unread_count = 0 }
        notifyDataSetChanged()
        // Reports the current row count and false for unread.
        listRefreshListener?.onOrderCountChanged(items.size, false)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemOrderListBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        // A buyer id equal to the session's user id means the user is buying; anything else, a
        // null buyer included, is treated as selling.
        val buying = item.buyer?.id == UserSession.getInstance().userId
        with(holder.binding) {
            tvType.text = context.getString(if (buying) R.string.order_list_buy else R.string.order_list_sell, item.crypto_currency)
            // The stage text depends on the side, because the same raw stage reads differently to
            // the buyer and to the seller.
            tvStage.text = if (buying) OtcStageUtils.getBuyerStageText(context, item.raw_stage)
            else OtcStageUtils.getSellerStageText(context, item.raw_stage)
            // toPlainString keeps amounts out of exponent form, for example 1000 rather than 1E+3.
            tvAmount.text = context.getString(R.string.order_list_amount, item.amount?.toPlainString(), item.currency)
            tvQuantity.text = context.getString(R.string.order_list_quantity, item.quantity?.toPlainString(), item.crypto_currency)
            // The counterparty is whichever side the user is not on.
            tvPeer.text = (if (buying) item.seller else item.buyer)?.name
            tvTime.text = TimeUtil.format(item.created, "yyyy-MM-dd HH:mm")
            tvUnread.text = item.unread_count.toString()
            // The badge is hidden for a count of zero or less.
            tvUnread.visibility = if (item.unread_count > 0) View.VISIBLE else View.GONE
            root.setOnClickListener {
                // Builds a path of /otc/order with chat_id as a parameter and opens it through
                // UrlRouter.
                UrlRouter.open(context, UrlRouter.Builder().path("/otc/order").param("chat_id", item.chat_id).build().toString())
            }
        }
    }

    class ViewHolder(val binding: ItemOrderListBinding) : RecyclerView.ViewHolder(binding.root)
}
