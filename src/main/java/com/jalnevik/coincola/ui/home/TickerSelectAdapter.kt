/*
 * Keeps the ticked positions in a set so that recycled check boxes rebind with their own state.
 * Each change is reported with the item at the holder's current position.
 */
package com.jalnevik.coincola.ui.home

import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView

/**
 * The recommended symbols as a grid of check boxes ("BTC/USDT"); ticking one tells the listener
 * onItemAdd, unticking it onItemRemove. None is ticked at first.
 */
class TickerSelectAdapter<T>(
    private val items: List<T>,
    private val listener: TickerActionListener<T>
) : RecyclerView.Adapter<TickerSelectAdapter.Holder>() {

    interface TickerActionListener<T> {
        fun onItemAdd(item: T, position: Int)
        fun onItemRemove(item: T, position: Int)
    }

    private val checked = HashSet<Int>()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(CheckBox(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // The listener is detached before isChecked is set; otherwise rebinding a recycled box
        // would fire onItemAdd or onItemRemove for a change the user never made.
        holder.box.setOnCheckedChangeListener(null)
        // For example, an item whose toString is BTC_USDT shows as BTC/USDT.
        holder.box.text = item.toString().replace("_", "/")
        holder.box.isChecked = position in checked
        holder.box.setOnCheckedChangeListener { _, isChecked ->
            val at = holder.bindingAdapterPosition
            if (isChecked) {
                checked.add(at)
                listener.onItemAdd(items[at], at)
            } else {
                checked.remove(at)
                listener.onItemRemove(items[at], at)
            }
        }
    }

    class Holder(val box: CheckBox) : RecyclerView.ViewHolder(box)
}
