package com.jalnevik.coincola.ui.message

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R

/**
 * The message templates offered before an order: the first one alone, or all of them once
 * expanded. A tap hands the template to [onClick] to be sent.
 */
class OrderPresenter2(private val onClick: (String) -> Unit) : RecyclerView.Adapter<OrderPresenter2.Holder>() {

    private var items: List<String> = emptyList()

    fun setSingleItem(item: String) = setItems(listOf(item))

    fun setItems(list: List<String>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_order_drop_down, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val text = items[position]
        holder.text.text = text
        holder.text.setOnClickListener { onClick(text) }
    }

    override fun getItemCount() = items.size

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)
}
