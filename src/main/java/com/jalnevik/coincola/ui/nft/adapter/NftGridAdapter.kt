/*
 * Keeps a private copy of the NFT list and reports each tap, by adapter position, to a single
 * listener. getItem turns that position back into the NFT. Images and the pending label come from
 * the helpers in NftListAdapter.kt.
 */
package com.jalnevik.coincola.ui.nft.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.nft.NftEntity
import com.jalnevik.coincola.databinding.ItemNftGridBinding
import com.jalnevik.coincola.view.OnItemClickListener

/**
 * The user's NFTs as picture cells, for picking one as avatar.
 */
class NftGridAdapter : RecyclerView.Adapter<NftGridAdapter.Holder>() {

    private val items = ArrayList<NftEntity>()
    /**
     * Set after construction; taps made before then do nothing.
     */
    private var listener: OnItemClickListener? = null

    fun setList(list: List<NftEntity>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns null for a position out of range, such as NO_POSITION (-1) from a row that has
     * already been removed.
     */
    fun getItem(position: Int): NftEntity? = items.getOrNull(position)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemNftGridBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        loadNftImage(holder.binding.ivNftImage, item.image)
        showPendingStatus(holder.binding.tvStatus, item.status)
        // The position is read at tap time, so a row that has moved reports where it is now.
        holder.binding.root.setOnClickListener { listener?.onItemClick(it, holder.bindingAdapterPosition) }
    }

    class Holder(val binding: ItemNftGridBinding) : RecyclerView.ViewHolder(binding.root)
}
