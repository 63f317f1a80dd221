/*
 * Shows each payment provider or tag of an ad as a text chip. The adapter keeps its own copy of
 * the list, updateData replaces that copy wholesale, and each bind picks the label from the item's
 * concrete type.
 */
package com.jalnevik.coincola.ui.ad.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.otc.AdapterConstrain
import com.jalnevik.coincola.bean.otc.OldPaymentProvider
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.databinding.ItemAdPaymentBinding

/**
 * The chips of an ad's payment providers (by name) and tags (by code).
 */
class AdListPaymentAdapter(list: List<AdapterConstrain>) : RecyclerView.Adapter<AdListPaymentAdapter.ChipHolder>() {

    /**
     * A copy, so later changes to the caller's list do not reach the adapter until updateData is
     * called.
     */
    private val items = ArrayList(list)

    class ChipHolder(val binding: ItemAdPaymentBinding) : RecyclerView.ViewHolder(binding.root)

    @SuppressLint("NotifyDataSetChanged")
    fun updateData(list: List<AdapterConstrain>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChipHolder(ItemAdPaymentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ChipHolder, position: Int) {
        // Providers show their name and fall back to their code when the name is null; any other
        // item shows only its code.
        holder.binding.tvName.text = when (val item = items[position]) {
            is OldPaymentProvider -> item.name ?: item.code
            is PaymentProvider -> item.name ?: item.code
            else -> item.code
        }
    }
}
