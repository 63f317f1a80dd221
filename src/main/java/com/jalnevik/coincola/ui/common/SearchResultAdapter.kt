package com.jalnevik.coincola.ui.common

import com.jalnevik.coincola.bean.otc.advertise.CountryContainer

/**
 * The countries matching AreaCodeChooseActivity's search, with their area codes.
 */
class SearchResultAdapter : PickerListAdapter<CountryContainer>() {

    fun setData(countries: MutableList<CountryContainer>) = setItems(countries)

    override fun nameOf(item: CountryContainer) = item.name

    override fun detailOf(item: CountryContainer) = item.area_code?.let { "+$it" }
}
