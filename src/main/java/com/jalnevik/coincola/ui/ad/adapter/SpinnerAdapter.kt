/*
 * Feeds a drop-down with fixed string choices and marks one as selected through the row view's
 * selected state; the first choice is selected at start.
 */
package com.jalnevik.coincola.ui.ad.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.jalnevik.coincola.R

/**
 * The choices of one drop-down filter; the selected one is checked.
 */
class SpinnerAdapter(private val context: Context, private val items: List<String>) : BaseAdapter() {

    private var selected = 0

    /** Selects position; false when it was selected already. */
    fun select(position: Int): Boolean {
        // Returning false lets the caller skip work when the same choice is picked again.
        if (position == selected) return false
        selected = position
        notifyDataSetChanged()
        return true
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): String = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reused views are taken as they are, so the option layout's root must be a TextView for
        // the cast to hold.
        val view = (convertView ?: LayoutInflater.from(context).inflate(R.layout.item_spinner_option, parent, false)) as TextView
        view.text = items[position]
        view.isSelected = position == selected
        return view
    }
}
