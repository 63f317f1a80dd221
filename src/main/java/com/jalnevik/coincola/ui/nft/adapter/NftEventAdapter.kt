/*
 * Diffs each submitted event list in the background and updates only the rows that changed.
 * NftEventHolder builds and fills the rows; NftTransactionHistoryAdapter uses it too.
 */
package com.jalnevik.coincola.ui.nft.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.jalnevik.coincola.bean.nft.NftEvent

/**
 * The events of one NFT, on its details screen.
 */
class NftEventAdapter : ListAdapter<NftEvent, NftEventHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NftEventHolder = NftEventHolder.create(parent)

    override fun onBindViewHolder(holder: NftEventHolder, position: Int) = holder.bind(getItem(position))

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<NftEvent>() {
            // The same id means the same row; equals then decides whether that row needs
            // rebinding.
            override fun areItemsTheSame(oldItem: NftEvent, newItem: NftEvent) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: NftEvent, newItem: NftEvent) = oldItem == newItem
        }
    }
}
