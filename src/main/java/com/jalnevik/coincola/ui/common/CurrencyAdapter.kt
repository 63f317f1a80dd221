/*
 * Lays out a RecyclerView with one header row of popular-currency buttons followed by one row per
 * currency. The two setters each replace their list and redraw everything. The header rebuilds its
 * buttons from the popular list on every bind. Every tap goes to the one click listener, with a
 * flag telling apart a header button from a list row.
 */
package com.jalnevik.coincola.ui.common

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.setPadding
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.flexbox.FlexboxLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.databinding.ItemCurrencyPopularBinding
import com.jalnevik.coincola.databinding.ItemPickerRowBinding
import com.jalnevik.coincola.lib.utils.SystemUtils

/**
 * CurrencyChooseActivity's list: the popular currencies as buttons in the first row, then every
 * currency, so a currency's position is its index + 1. A tap hands on the currency and whether it
 * was one of the popular buttons.
 */
class CurrencyAdapter : RecyclerView.Adapter<CurrencyAdapter.Holder>() {

    class Holder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

    private val currencies = ArrayList<CurrencyBean>()
    private val popular = ArrayList<CurrencyBean>()
    private var onCurrencyClick: ((CurrencyBean, Boolean) -> Unit)? = null

    fun setCurrencyList(list: List<CurrencyBean>) {
        currencies.clear()
        currencies.addAll(list)
        notifyDataSetChanged()
    }

    fun setPopularList(list: List<CurrencyBean>) {
        popular.clear()
        popular.addAll(list)
        notifyDataSetChanged()
    }

    fun setOnCurrencyClickListener(listener: (CurrencyBean, Boolean) -> Unit) {
        onCurrencyClick = listener
    }

    /**
     * The header is counted only when there are currencies. An empty currency list shows nothing,
     * even if there are popular currencies; five currencies give six rows.
     */
    override fun getItemCount() = if (currencies.isEmpty()) 0 else currencies.size + 1

    /**
     * Type 0 is the popular header and type 1 is a picker row; onCreateViewHolder inflates to
     * match.
     */
    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        return Holder(
            if (viewType == 0) ItemCurrencyPopularBinding.inflate(inflater, parent, false)
            else ItemPickerRowBinding.inflate(inflater, parent, false)
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val binding = holder.binding
        if (binding is ItemPickerRowBinding) {
            // Row 1 shows currencies[0]; this offset is what the extra header row costs.
            val currency = currencies[position - 1]
            bindPickerRow(binding, currency.code, currency.name, null, false) {
                onCurrencyClick?.invoke(currency, false)
            }
            return
        }
        val buttons = (binding as ItemCurrencyPopularBinding).flPopular
        // With no popular currencies the header stays in the list but collapses to zero height.
        binding.root.layoutParams.height = if (popular.isEmpty()) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        // A rebound header would otherwise keep the buttons from its last bind and add new ones
        // after them.
        buttons.removeAllViews()
        for (currency in popular) {
            buttons.addView(TextView(buttons.context).apply {
                text = currency.code
                setTextColor(context.getColor(R.color.text_black))
                setBackgroundResource(R.drawable.shape_middle_round_solid_grey)
                setPadding(SystemUtils.dip2px(8f))
                setOnClickListener { onCurrencyClick?.invoke(currency, true) }
            }, FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 0, SystemUtils.dip2px(8f), SystemUtils.dip2px(8f))
            })
        }
    }
}
