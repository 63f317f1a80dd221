package com.jalnevik.coincola.ui.message

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R

/**
 * The order chat's quick replies: four slots, each the user's saved sentence or an empty slot.
 * A tap hands the slot's text and position to [onClick] (an empty slot is then edited); a long
 * press hands them to [onEdit].
 */
class OrderPresenter(
    private val onClick: (String, Int) -> Unit,
    private val onEdit: (String, Int) -> Unit,
) : RecyclerView.Adapter<OrderPresenter.Holder>() {

    private var items: List<String> = List(SLOTS) { "" }

    fun setItems(sentences: List<String>) {
        items = List(SLOTS) { sentences.getOrNull(it).orEmpty() }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_order_drop_down, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val text = items[position]
        holder.text.text = text.ifEmpty { holder.text.context.getString(R.string.add_phrase) }
        holder.text.setOnClickListener { onClick(text, holder.bindingAdapterPosition) }
        holder.text.setOnLongClickListener { onEdit(text, holder.bindingAdapterPosition); true }
    }

    override fun getItemCount() = items.size

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private companion object {
        const val SLOTS = 4
    }
}
