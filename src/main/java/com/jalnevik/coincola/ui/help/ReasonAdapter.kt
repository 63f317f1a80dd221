/*
 * Keeps one list of complaint reasons and the index of the picked one. setItems replaces the list
 * and clears the pick. Each bind checks only the row at that index, so at most one radio button
 * shows as checked.
 */
package com.jalnevik.coincola.ui.help

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.ComplainReason

/**
 * The appeal reasons, one of which can be picked; picking one reports its position.
 */
class ReasonAdapter(private val onSelect: (position: Int) -> Unit) : RecyclerView.Adapter<ReasonAdapter.Holder>() {

    class Holder(val button: RadioButton) : RecyclerView.ViewHolder(button)

    private val items = mutableListOf<ComplainReason>()
    /**
     * Index of the picked reason, or NO_POSITION while none is picked. setItems resets it so an
     * old index never points into a new list.
     */
    private var selected = RecyclerView.NO_POSITION

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(reasons: List<ComplainReason>) {
        items.clear()
        items.addAll(reasons)
        selected = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }

    fun getItem(position: Int): ComplainReason = items[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_complain_reason, parent, false) as RadioButton)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.button.text = items[position].display
        holder.button.isChecked = position == selected
        holder.button.setOnClickListener {
            // The tapped RadioButton checks itself, so only the previously picked row needs
            // redrawing to show as unchecked. For example, picking row 3 after row 1 rebinds row 1
            // only.
            val previous = selected
            selected = holder.bindingAdapterPosition
            if (previous != RecyclerView.NO_POSITION) notifyItemChanged(previous)
            onSelect(selected)
        }
    }

    override fun getItemCount(): Int = items.size
}
