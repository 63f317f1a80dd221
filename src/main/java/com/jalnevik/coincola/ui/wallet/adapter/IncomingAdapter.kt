/*
 * Reads a list that update swaps in whole. Each row of item_wallet_transaction is built from the
 * IncomingBean at its position, with the quantity prefixed by "+" and followed by the adapter's
 * coin.
 */
package com.jalnevik.coincola.ui.wallet.adapter

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.IncomingBean
import com.jalnevik.coincola.support.base.BaseActivity

/**
 * The deposit page's incoming deposits: quantity, time and the network confirmations so far.
 */
class IncomingAdapter(
    private val activity: BaseActivity?,
    private var items: List<IncomingBean?>,
    private val cryptoCurrency: String
) : BaseAdapter() {

    fun update(list: List<IncomingBean?>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    /**
     * Expects a non-null entry at the position; a null one throws NullPointerException.
     */
    override fun getItem(position: Int): IncomingBean = items[position]!!

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity ?: parent.context)
            .inflate(R.layout.item_wallet_transaction, parent, false)
        val item = getItem(position)
        // For example, quantity 0.25 with coin BTC shows "+0.25 BTC".
        view.findViewById<TextView>(R.id.tv_quantity).text = "+${item.quantity?.toPlainString()} $cryptoCurrency"
        // Formatted to the minute on a 24-hour clock.
        view.findViewById<TextView>(R.id.tv_time).text = DateFormat.format("yyyy-MM-dd HH:mm", item.created)
        // Shows the raw confirmation count as a number.
        view.findViewById<TextView>(R.id.tv_state).text = item.confirmations.toString()
        return view
    }
}
