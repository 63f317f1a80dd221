/*
 * Shows one order's fills from a list that setData replaces as a whole. Each row writes the fill's
 * price, quantity, amount and fee as plain decimal text. Price, quantity and amount are paired
 * with the base or quote currency from the array given at construction.
 */
package com.jalnevik.coincola.ui.exchange.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.ExchangeOrderItemBean
import com.jalnevik.coincola.databinding.ItemHistoryTransactionBinding
import com.jalnevik.coincola.lib.utils.TimeUtil

/**
 * The fills of one order: time, price and quantity, amount and fee; currencies is [base, quote].
 */
class HistoryTransactionAdapter(
    private val context: Context,
    private val currencies: Array<String>
) : RecyclerView.Adapter<HistoryTransactionAdapter.Holder>() {

    private val fills = ArrayList<ExchangeOrderItemBean>()

    fun setData(data: List<ExchangeOrderItemBean>) {
        fills.clear()
        fills.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemHistoryTransactionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val fill = fills[position]
        holder.binding.tvTime.text = TimeUtil.format(fill.created, "MM-dd HH:mm:ss")
        // Price and amount are in the quote currency at index 1, and quantity is in the base
        // currency at index 0. The array needs at least two entries, or binding throws.
        holder.binding.tvPrice.text = context.getString(R.string.exchange_fill_price, fill.price.toPlainString(), currencies[1])
        holder.binding.tvQuantity.text = context.getString(R.string.exchange_fill_quantity, fill.quantity.toPlainString(), currencies[0])
        holder.binding.tvAmount.text = context.getString(R.string.exchange_fill_amount, fill.amount.toPlainString(), currencies[1])
        // The fee carries its own currency from the fill, not one taken from the array.
        holder.binding.tvFee.text = context.getString(R.string.exchange_fill_fee, fill.fee.toPlainString(), fill.fee_currency)
    }

    override fun getItemCount() = fills.size

    class Holder(val binding: ItemHistoryTransactionBinding) : RecyclerView.ViewHolder(binding.root)
}
