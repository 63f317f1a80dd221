/*
 * Shows the document types as rows and reports each tap to one OnItemClickListener. A tap does not
 * move the highlight by itself; the caller calls setSelectedPosition for that. Items are copied
 * into an internal list, so later changes to the caller's list are not shown until setItems runs
 * again.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.kyc.CertTypeItem
import com.jalnevik.coincola.databinding.ItemKycCertTypeBinding
import com.jalnevik.coincola.view.OnItemClickListener

/**
 * The document types to choose from, one row each (a sub-type shows its own name); one may be
 * selected.
 */
class CertListAdapter : RecyclerView.Adapter<CertListAdapter.Holder>() {

    private val items = mutableListOf<CertTypeItem>()
    /**
     * Index of the highlighted row. -1 means none, and any index outside the list highlights
     * nothing.
     */
    private var selected = -1
    private var listener: OnItemClickListener? = null

    class Holder(val binding: ItemKycCertTypeBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Replaces every row and the selection in one step and redraws all rows. clear() also resets
     * the selection to -1.
     */
    fun setItems(items: List<CertTypeItem>, selectedIndex: Int = -1) {
        this.items.clear()
        this.items.addAll(items)
        selected = selectedIndex
        notifyDataSetChanged()
    }

    fun clear() = setItems(emptyList())

    fun getItem(position: Int): CertTypeItem = items[position]

    fun setSelectedPosition(position: Int) {
        selected = position
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemKycCertTypeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.certNameText.text = item.sub_type?.value ?: item.value
        holder.binding.root.isSelected = position == selected
        // bindingAdapterPosition is read when the click happens, so a row that has moved since
        // binding reports its current index. A removed row reports RecyclerView.NO_POSITION, which
        // is -1.
        holder.binding.root.setOnClickListener { v -> listener?.onItemClick(v, holder.bindingAdapterPosition) }
    }
}
