/*
 * Keeps its own copy of the wallet entries and draws each as an icon over its name. setData swaps
 * the whole list and rebinds every cell, and taps go to the listener stored at that moment.
 */
package com.jalnevik.coincola.view.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.nft.WalletEntity
import com.jalnevik.coincola.databinding.ItemWalletBinding
import com.jalnevik.coincola.view.OnItemClickListener

/**
 * Wallet apps as icon and name cells; a tap reports the cell's position.
 */
class WalletAdapter : RecyclerView.Adapter<WalletAdapter.Holder>() {

    /**
     * Filled by copying in setData, so later changes to the caller's list show only after another
     * setData.
     */
    private val items = ArrayList<WalletEntity>()
    private var listener: OnItemClickListener? = null

    fun setData(list: List<WalletEntity>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemWalletBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.ivIcon.setImageResource(item.icon)
        holder.binding.tvName.setText(item.name)
        // The position is read at tap time, so a cell reports its current slot; it is
        // RecyclerView.NO_POSITION (-1) after its item is gone.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, holder.bindingAdapterPosition) }
    }

    class Holder(val binding: ItemWalletBinding) : RecyclerView.ViewHolder(binding.root)
}
