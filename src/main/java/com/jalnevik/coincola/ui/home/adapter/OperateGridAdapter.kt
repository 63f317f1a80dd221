/*
 * setData replaces all tiles at once. Each tile binds a Coil-loaded image and its label. The click
 * listener captures the tile from bind time, tracks its event name when it has one, then hands its
 * url to UrlRouter with the constructor's context.
 */
package com.jalnevik.coincola.ui.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.jalnevik.coincola.bean.other.OperationBean
import com.jalnevik.coincola.databinding.ItemHomeOperationBinding
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.utils.UrlRouter

/**
 * The home screen's operation tiles: image and label; a tap tracks the tile's event and opens
 * its link.
 */
class OperateGridAdapter(private val context: Context) : RecyclerView.Adapter<OperateGridAdapter.Holder>() {

    private var operations: List<OperationBean> = emptyList()

    fun setData(data: List<OperationBean>) {
        // The list is copied, so a later change to the caller's list does not change what the rows
        // show.
        operations = data.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = operations.size

    /**
     * Inflates with the constructor's context rather than the parent's.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemHomeOperationBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val operation = operations[position]
        holder.binding.ivImage.load(operation.imageUrl)
        holder.binding.tvLabel.text = operation.label
        holder.itemView.setOnClickListener {
            operation.eventName?.let { EventTracker.track(it) }
            UrlRouter.open(context, operation.url)
        }
    }

    class Holder(val binding: ItemHomeOperationBinding) : RecyclerView.ViewHolder(binding.root)
}
