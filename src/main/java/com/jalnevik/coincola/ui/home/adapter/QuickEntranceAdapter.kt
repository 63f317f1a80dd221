/*
 * setData replaces all entrances at once. Each one binds a Coil-loaded picture whose click opens
 * the entrance's redirect through UrlRouter.
 */
package com.jalnevik.coincola.ui.home.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.jalnevik.coincola.bean.common.QuickEntrancesData
import com.jalnevik.coincola.databinding.ItemHomeImageBinding
import com.jalnevik.coincola.utils.UrlRouter

/**
 * The home screen's quick entrances: each an image that opens its link.
 */
class QuickEntranceAdapter : RecyclerView.Adapter<QuickEntranceAdapter.Holder>() {

    private var entrances: List<QuickEntrancesData> = emptyList()

    fun setData(data: List<QuickEntrancesData>) {
        // The list is copied so that later edits to the caller's list leave the rows as they are
        // shown.
        entrances = data.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = entrances.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemHomeImageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entrance = entrances[position]
        holder.binding.ivImage.load(entrance.pic)
        // The router gets the clicked view's context and the entrance captured at bind time, so a
        // rebind after setData replaces the target.
        holder.itemView.setOnClickListener { UrlRouter.open(it.context, entrance.redirect) }
    }

    class Holder(val binding: ItemHomeImageBinding) : RecyclerView.ViewHolder(binding.root)
}
