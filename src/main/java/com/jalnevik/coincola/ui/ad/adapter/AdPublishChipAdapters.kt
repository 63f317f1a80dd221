/*
 * Removable chips for the ad edit screen, shared by three subclasses that only decide each chip's
 * label: payment providers, gift-card tags and exact amounts. setList replaces the whole list and
 * redraws it. A tap hands the item to onRemove but does not remove it here, so the caller must
 * send the new list back through setList.
 */
package com.jalnevik.coincola.ui.ad.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.GiftCardTagBean
import com.jalnevik.coincola.databinding.ItemAdPublishChipBinding

/**
 * The chosen items of the ad edit screen as removable chips: each shows its label and a cross, and a
 * tap reports the item (with its position) to onRemove.
 */
abstract class AdPublishChipAdapter<T>(private val onRemove: (Int, T) -> Unit) :
    RecyclerView.Adapter<AdPublishChipAdapter.ChipHolder>() {

    private val items = ArrayList<T>()

    class ChipHolder(val binding: ItemAdPublishChipBinding) : RecyclerView.ViewHolder(binding.root)

    abstract fun label(context: Context, item: T): String

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: List<T>?) {
        items.clear()
        // A null list leaves the chips empty.
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChipHolder(ItemAdPublishChipBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ChipHolder, position: Int) {
        val item = items[position]
        holder.binding.tvChip.text = label(holder.binding.root.context, item) + "  ×"
        // The position is read when the chip is tapped rather than when it is bound, so it follows
        // moves; it can be RecyclerView.NO_POSITION while a change is pending.
        holder.binding.root.setOnClickListener { onRemove(holder.bindingAdapterPosition, item) }
    }
}

class AdPublishPaymentAdapter(onRemove: (Int, PaymentProvider) -> Unit) : AdPublishChipAdapter<PaymentProvider>(onRemove) {
    override fun label(context: Context, item: PaymentProvider) = item.name ?: item.code
}

class AdPublishTagAdapter(onRemove: (Int, GiftCardTagBean) -> Unit) : AdPublishChipAdapter<GiftCardTagBean>(onRemove) {
    /**
     * A stored name comes first, then the string of nameResId in the given context, then the raw
     * key.
     */
    override fun label(context: Context, item: GiftCardTagBean) =
        item.name ?: item.nameResId?.let { context.getString(it) } ?: item.key
}

class AdPublishExactAdapter(onRemove: (Int, String) -> Unit) : AdPublishChipAdapter<String>(onRemove) {
    override fun label(context: Context, item: String) = item
}
