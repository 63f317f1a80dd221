package com.jalnevik.coincola.ui.common

import com.jalnevik.coincola.bean.otc.advertise.CountryContainer

/**
 * CountryChooseActivity's list: the "Worldwide" entry when offered, the popular countries, then all
 * of them under their letters; the country chosen before is marked.
 */
class CountryListAdapter : PickerListAdapter<CountryContainer>() {

    private var selected: CountryContainer? = null

    fun setSelectedCountry(country: CountryContainer) {
        selected = country
        notifyDataSetChanged()
    }

    fun updateWithSelected(worldwide: CountryContainer, popular: List<CountryContainer>, all: List<CountryContainer>) =
        setItems(listOf(worldwide) + popular + all)

    fun updateList(popular: List<CountryContainer>, all: List<CountryContainer>) = setItems(popular + all)

    override fun nameOf(item: CountryContainer) = item.name

    override fun isChecked(item: CountryContainer) = item.code == selected?.code

    override fun groupAt(position: Int) = groupWhenChanged(position) { it.groupName }
}
