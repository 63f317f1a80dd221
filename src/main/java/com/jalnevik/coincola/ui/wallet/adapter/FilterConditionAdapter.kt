/*
 * A BaseAdapter over a fixed list of ActionMenu entries that may be null; a null list counts as
 * empty, so the grid asks for no items. Each cell shows its entry's name.
 */
package com.jalnevik.coincola.ui.wallet.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.ActionMenu

/**
 * The ledger filter's grid: one cell per transaction type, showing its label.
 */
class FilterConditionAdapter(
    private val activity: Activity?,
    private val conditions: List<ActionMenu<String>>?
) : BaseAdapter() {

    override fun getCount(): Int = conditions?.size ?: 0

    override fun getItem(position: Int): ActionMenu<String> = conditions!![position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled cell when one is given, and inflates with the parent's context when
        // activity is null. The layout's root must be a TextView for the cast below.
        val view = convertView ?: LayoutInflater.from(activity ?: parent.context)
            .inflate(R.layout.item_filter_condition, parent, false)
        (view as TextView).text = getItem(position).name
        return view
    }
}
