/*
 * Shows ActionData rows in a RecyclerView and reports a tapped row to the callback given at
 * construction. setData replaces the whole list and redraws every row, and binding chooses each
 * row's icon source afresh.
 */
package com.jalnevik.coincola.view.dialog

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.jalnevik.coincola.bean.common.ActionData
import com.jalnevik.coincola.databinding.ItemActionListBinding

/**
 * Rows of ActionData: the name, and an icon from iconRes or else iconUrl when either is set.
 */
class ActionListAdapter<T : Parcelable>(private val onClick: (ActionData<T>) -> Unit) :
    RecyclerView.Adapter<ActionListAdapter.Holder>() {

    private val items = ArrayList<ActionData<T>>()

    /**
     * The caller's elements are copied into the adapter's own list, so later changes to the
     * caller's list show only after another setData call.
     */
    fun setData(list: List<ActionData<T>>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemActionListBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.tvName.text = item.name
        val icon = holder.binding.ivIcon
        // A resource icon wins when both are set. The GONE branch matters because holders are
        // reused: without it, a row with no icon would keep the image of the row bound there
        // before.
        when {
            item.iconRes != null -> {
                icon.visibility = View.VISIBLE
                icon.setImageResource(item.iconRes)
            }
            item.iconUrl != null -> {
                icon.visibility = View.VISIBLE
                icon.load(item.iconUrl)
            }
            else -> icon.visibility = View.GONE
        }
        // The listener captures the item bound now, so a reused holder always reports the row it
        // currently shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    class Holder(val binding: ItemActionListBinding) : RecyclerView.ViewHolder(binding.root)
}
