package com.jalnevik.coincola.ui.ad.publish.adapter

import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.ui.common.PickerListAdapter

/**
 * The fiat currencies matching a currency search: code and name.
 */
class CurrencySearchAdapter : PickerListAdapter<CurrencyBean>() {

    fun setData(currencies: MutableList<CurrencyBean>) = setItems(currencies)

    override fun nameOf(item: CurrencyBean) = item.code

    override fun detailOf(item: CurrencyBean) = item.name
}
