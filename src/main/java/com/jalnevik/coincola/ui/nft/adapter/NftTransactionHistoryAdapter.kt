/*
 * Lists NFT events from a private list that setData replaces and addData extends by one page.
 * NftEventHolder fills each row and is shared with NftEventAdapter. This adapter adds only the tap
 * that opens the event's transaction.
 */
package com.jalnevik.coincola.ui.nft.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.nft.NftEvent
import com.jalnevik.coincola.databinding.ItemNftEventBinding
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.ui.nft.TransactionDetailActivity
import com.jalnevik.coincola.utils.TransactionStatusHelper

/**
 * The events of all the user's NFTs, newest first; a tap opens the transaction's details.
 */
class NftTransactionHistoryAdapter : RecyclerView.Adapter<NftEventHolder>() {

    private val items = ArrayList<NftEvent>()

    fun setData(list: List<NftEvent>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<NftEvent>) {
        val start = items.size
        items.addAll(list)
        // Notifies only the appended range, so rows already shown are not rebound.
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NftEventHolder = NftEventHolder.create(parent)

    override fun onBindViewHolder(holder: NftEventHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        holder.itemView.setOnClickListener {
            // Passes on the item captured at bind time; rebinding sets a new listener for the
            // row's new item.
            it.context.startActivity(TransactionDetailActivity.createEventIntent(it.context, item))
        }
    }
}

/**
 * One event: the NFT, what happened to it and when.
 */
class NftEventHolder(val binding: ItemNftEventBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bind(event: NftEvent) {
        loadNftImage(binding.ivNftImage, event.image)
        binding.tvName.text = event.name
        binding.tvStatus.setText(TransactionStatusHelper.getStatusStringRes(event.status, event.type))
        // created is converted to a Long before formatting, and the time is shown to the second.
        binding.tvTime.text = TimeUtil.format(event.created.toLong(), "yyyy/MM/dd HH:mm:ss")
    }

    companion object {
        fun create(parent: ViewGroup) =
            NftEventHolder(ItemNftEventBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }
}
