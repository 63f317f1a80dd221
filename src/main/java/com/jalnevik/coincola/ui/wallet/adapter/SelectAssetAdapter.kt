/*
 * Shows plain strings given to setList; the isMargin flag, fixed at construction, decides whether
 * underscores become slashes. A tap passes the tapped view and its position to the listener. The
 * adapter exposes no getItem, so the caller maps the position back through its own copy of the
 * list.
 */
package com.jalnevik.coincola.ui.wallet.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R

/**
 * The asset picker's rows: a coin, or a margin pair shown as BASE/QUOTE.
 */
class SelectAssetAdapter(private val isMargin: Boolean) : RecyclerView.Adapter<SelectAssetAdapter.ViewHolder>() {

    private val items = ArrayList<String>()
    private var listener: ((View, Int) -> Unit)? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: List<String>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (View, Int) -> Unit) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_select_asset, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // For example, "ETH_BTC" shows as "ETH/BTC" when isMargin is set; otherwise strings show
        // unchanged.
        holder.text.text = if (isMargin) items[position].replace('_', '/') else items[position]
        holder.text.setOnClickListener { listener?.invoke(it, holder.bindingAdapterPosition) }
    }

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
