/*
 * Keeps a list of statuses and one selected index. Binding marks the chip at that index, and a tap
 * or a call to setSelectedPosition moves the index, rebinds all chips and reports the status.
 * setData leaves the index as it is.
 */
package com.jalnevik.coincola.ui.wallet.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.databinding.ItemStatusChipBinding

/**
 * The transfer statuses as chips, one of them selected; a tap selects a chip and reports its status.
 */
class StatusChipAdapter : RecyclerView.Adapter<StatusChipAdapter.ViewHolder>() {

    private val statuses = ArrayList<String>()
    /**
     * Starts at 0, so the first chip shows as selected after setData without the listener being
     * called.
     */
    private var selectedPosition = 0
    private var listener: ((String) -> Unit)? = null

    fun setOnStatusSelectedListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<String>) {
        statuses.clear()
        statuses.addAll(list)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedPosition(position: Int) {
        // Rebinding every chip clears the old selection and marks the new one.
        selectedPosition = position
        notifyDataSetChanged()
        // Fires for calls from code as well as for taps; the position must lie inside statuses.
        listener?.invoke(statuses[position])
    }

    override fun getItemCount(): Int = statuses.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemStatusChipBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvStatus.text = statuses[position]
        holder.binding.tvStatus.isSelected = position == selectedPosition
        // The position is read at tap time, so it reflects the chip's current place.
        holder.binding.tvStatus.setOnClickListener { setSelectedPosition(holder.bindingAdapterPosition) }
    }

    class ViewHolder(val binding: ItemStatusChipBinding) : RecyclerView.ViewHolder(binding.root)
}
