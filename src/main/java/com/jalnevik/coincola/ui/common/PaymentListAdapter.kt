package com.jalnevik.coincola.ui.common

import android.content.Context
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider

/**
 * The payment pickers' list: an optional "all" entry, the popular providers and then all of them,
 * each group under its title, or a plain list of search results; the provider whose code was
 * chosen before is marked, and a tap hands the provider to block.
 */
class PaymentListAdapter(
    context: Context,
    private val selectedCode: String?,
    block: (PaymentProvider) -> Unit
) : PickerListAdapter<PaymentProvider>() {

    private val popularTitle = context.getString(R.string.popular_payment_group_name)
    private val allTitle = context.getString(R.string.all_payment_group_name)

    /** The group titles by the position of each group's first row. */
    private val titles = HashMap<Int, String>()

    init {
        setOnItemClickListener(block)
    }

    fun setData(popular: List<PaymentProvider>?, all: List<PaymentProvider>) = setWithEmpty(null, popular, all)

    fun setWithEmpty(empty: PaymentProvider?, popular: List<PaymentProvider>?, all: List<PaymentProvider>) {
        val rows = listOfNotNull(empty) + popular.orEmpty() + all
        titles.clear()
        if (!popular.isNullOrEmpty()) titles[rows.size - all.size - popular.size] = popularTitle
        titles[rows.size - all.size] = allTitle
        setItems(rows)
    }

    fun clear() {
        titles.clear()
        setItems(emptyList())
    }

    override fun nameOf(item: PaymentProvider) = item.name

    override fun isChecked(item: PaymentProvider) = item.code == selectedCode

    override fun groupAt(position: Int) = titles[position]
}
