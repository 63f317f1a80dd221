package com.jalnevik.coincola.ui.common

import com.jalnevik.coincola.bean.otc.advertise.CountryContainer

/**
 * AreaCodeChooseActivity's list: the popular countries, then all of them under their letters, each
 * with its area code; the country chosen before is marked.
 */
class CountryAdapter : PickerListAdapter<CountryContainer>() {

    private var selected: CountryContainer? = null

    fun setSelectedCountry(country: CountryContainer) {
        selected = country
        notifyDataSetChanged()
    }

    fun setData(popular: List<CountryContainer>, all: List<CountryContainer>) = setItems(popular + all)

    override fun nameOf(item: CountryContainer) = item.name

    override fun detailOf(item: CountryContainer) = item.area_code?.let { "+$it" }

    override fun isChecked(item: CountryContainer) = item.code == selected?.code

    override fun groupAt(position: Int) = groupWhenChanged(position) { it.groupName }
}
