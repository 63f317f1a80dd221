/*
 * Shows the countries found by a country search in the shared picker list, labelling each row with
 * the country's name.
 */
package com.jalnevik.coincola.ui.ad.publish.adapter

import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.ui.common.PickerListAdapter

/**
 * The countries matching a country search.
 */
class CountrySearchAdapter : PickerListAdapter<CountryContainer>() {

    fun submitList(countries: List<CountryContainer>) = setItems(countries)

    override fun nameOf(item: CountryContainer) = item.name
}
