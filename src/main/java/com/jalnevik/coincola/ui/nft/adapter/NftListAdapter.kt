/*
 * Shows NFT rows from a private list: setData replaces the list, and addData appends a page and
 * notifies only the new range. The two file-level helpers here, loadNftImage and
 * showPendingStatus, are also used by the grid rows and the event rows, so images and status
 * labels look the same on every screen.
 */
package com.jalnevik.coincola.ui.nft.adapter

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.jalnevik.coincola.bean.nft.NFTStatus
import com.jalnevik.coincola.bean.nft.NftEntity
import com.jalnevik.coincola.databinding.ItemNftBinding
import com.jalnevik.coincola.ui.nft.NftDetailsActivity
import com.jalnevik.coincola.utils.TransactionStatusHelper

/**
 * The user's NFTs, a row each; a tap opens the NFT's details.
 */
class NftListAdapter : RecyclerView.Adapter<NftListAdapter.Holder>() {

    private val items = ArrayList<NftEntity>()

    fun setData(list: List<NftEntity>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<NftEntity>) {
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemNftBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        with(holder.binding) {
            // Shares the image loading and grey placeholder used by the grid and event rows.
            loadNftImage(ivNftImage, item.image)
            tvName.text = item.name
            tvCollection.text = item.collection_name
            showPendingStatus(tvStatus, item.status)
            root.setOnClickListener {
                // The item captured at bind time is opened. Rebinding the row sets a new listener
                // for its new item.
                it.context.startActivity(NftDetailsActivity.createIntentForEntity(it.context, item))
            }
        }
    }

    class Holder(val binding: ItemNftBinding) : RecyclerView.ViewHolder(binding.root)
}

internal fun loadNftImage(view: ImageView, url: String?) {
    // Coil loads the url into the view and shows a flat grey placeholder while the image loads.
    view.load(url) { placeholder(ColorDrawable(0xffbec5cd.toInt())) }
}

/**
 * Shows the status only while the NFT is not yet ready to move (minting or confirming).
 */
internal fun showPendingStatus(view: TextView, status: String?) {
    // Any other status, null included, hides the label.
    view.isVisible = status == NFTStatus.MINTING || status == NFTStatus.CONFIRMING
    // Sets the text only when the label is visible, so hidden rows skip the lookup.
    if (view.isVisible) view.setText(TransactionStatusHelper.getStatusStringRes(status, null))
}
