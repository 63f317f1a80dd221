/*
 * Lists payment providers to tick, either flat or split into a Popular and an All group. Rows are
 * pairs of a group title and a provider, with the title only on the first row of each group. Ticks
 * are kept by provider code apart from the rows, so replacing the rows keeps them. A tap updates
 * only the tapped row's mark and calls onChange, while addItem, removeItem and clearSelections
 * redraw all rows.
 */
package com.jalnevik.coincola.ui.ad.publish

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.databinding.ItemPickerRowBinding

/**
 * Payment provider rows that can each be ticked, optionally split into a "Popular" and an "All"
 * group. A tap ticks or unticks the row and reports it through onChange; addItem and removeItem
 * tick or untick a provider chosen in another list.
 */
class PaymentProviderAdapter(
    private val context: Context,
    initialSelected: List<PaymentProvider>?,
    private val onChange: (selected: Boolean, provider: PaymentProvider) -> Unit
) : RecyclerView.Adapter<PaymentProviderAdapter.RowHolder>() {

    private val rows = ArrayList<Pair<String?, PaymentProvider>>()
    /**
     * Codes of the ticked providers; a null initial list starts with none ticked.
     */
    private val selectedCodes = initialSelected.orEmpty().map { it.code }.toMutableSet()

    class RowHolder(val binding: ItemPickerRowBinding) : RecyclerView.ViewHolder(binding.root)

    fun setSplitItems(popular: List<PaymentProvider>?, all: List<PaymentProvider>) {
        val popularTitle = context.getString(R.string.popular_payment_group_name)
        val allTitle = context.getString(R.string.all_payment_group_name)
        // Popular [P1, P2] and all [A1] give (Popular, P1), (null, P2), (All, A1); a null popular
        // list leaves only the All group.
        fill(popular.orEmpty().mapIndexed { i, p -> (if (i == 0) popularTitle else null) to p } +
            all.mapIndexed { i, p -> (if (i == 0) allTitle else null) to p })
    }

    fun setItems(list: List<PaymentProvider>) = fill(list.map { null to it })

    fun clearItems() = fill(emptyList())

    @SuppressLint("NotifyDataSetChanged")
    private fun fill(list: List<Pair<String?, PaymentProvider>>) {
        rows.clear()
        rows.addAll(list)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addItem(provider: PaymentProvider) {
        // Redraws only when the code was not ticked already; removeItem likewise redraws only when
        // it was.
        if (selectedCodes.add(provider.code)) notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun removeItem(provider: PaymentProvider) {
        if (selectedCodes.remove(provider.code)) notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearSelections() {
        selectedCodes.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(ItemPickerRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val (group, provider) = rows[position]
        holder.binding.tvGroup.isVisible = group != null
        holder.binding.tvGroup.text = group
        holder.binding.tvName.text = provider.name
        // Cleared on each bind so a recycled row shows no detail text.
        holder.binding.tvDetail.text = null
        holder.binding.ivChecked.isVisible = provider.code in selectedCodes
        holder.binding.layoutItem.setOnClickListener {
            // Toggles in one step. For an unticked code, add returns true, giving true. For a
            // ticked one, add returns false and remove returns true, and the negation gives false.
            val selected = selectedCodes.add(provider.code) || !selectedCodes.remove(provider.code)
            holder.binding.ivChecked.isVisible = selected
            onChange(selected, provider)
        }
    }
}
