/*
 * Uses the same row layout as the deposit list, over a list of OutGoingBean that setData swaps in
 * and that may be null; a null list shows no rows. Quantities get a "-" and the adapter's coin,
 * and the status shows as its raw string.
 */
package com.jalnevik.coincola.ui.wallet.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.OutGoingBean

/**
 * The withdraw page's withdrawals under way: quantity, time and status.
 */
class OutGoingAdapter(
    private val context: Context,
    private var items: List<OutGoingBean>?,
    private val cryptoCurrency: String
) : BaseAdapter() {

    fun setData(list: List<OutGoingBean>?) {
        items = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items?.size ?: 0

    /**
     * The list only calls this for positions below getCount, which is 0 for a null list, so items
     * is non-null here.
     */
    override fun getItem(position: Int): OutGoingBean = items!![position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when given; otherwise it inflates from the constructor's
        // context.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_wallet_transaction, parent, false)
        val item = getItem(position)
        // For example, quantity 1.2 with coin ETH shows "-1.2 ETH".
        view.findViewById<TextView>(R.id.tv_quantity).text = "-${item.quantity?.toPlainString()} $cryptoCurrency"
        view.findViewById<TextView>(R.id.tv_time).text = DateFormat.format("yyyy-MM-dd HH:mm", item.created)
        view.findViewById<TextView>(R.id.tv_state).text = item.status
        return view
    }
}
