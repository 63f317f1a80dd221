/*
 * Shows a fixed list of tip strings as check boxes and remembers the ticked positions in a set. A
 * recycled row therefore shows its own state when it is bound again, and each change is reported
 * with the row's current position.
 */
package com.jalnevik.coincola.ui.help

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R

/**
 * The preset complaint reasons as check boxes; each tick or untick reports the reason's position.
 */
class TipAdapter(
    private val tips: List<String>,
    private val onCheck: (position: Int, checked: Boolean) -> Unit
) : RecyclerView.Adapter<TipAdapter.Holder>() {

    private val checkedPositions = mutableSetOf<Int>()

    class Holder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_report_tip, parent, false) as CheckBox)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The listener is cleared first so that setting isChecked below cannot fire the previous
        // row's callback and report a change the user never made.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.text = tips[position]
        holder.checkBox.isChecked = position in checkedPositions
        holder.checkBox.setOnCheckedChangeListener { _, checked ->
            val pos = holder.bindingAdapterPosition
            if (checked) checkedPositions.add(pos) else checkedPositions.remove(pos)
            onCheck(pos, checked)
        }
    }

    override fun getItemCount(): Int = tips.size
}
