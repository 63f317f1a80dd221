/*
 * Shows each emitted currency code on the fragment's currency row, setting the label text and
 * loading the icon with Coil from the URL that CryptoUtils builds for that code.
 */
package com.jalnevik.coincola.ui.ad

import coil.load
import com.jalnevik.coincola.R
import com.jalnevik.coincola.utils.CryptoUtils
import kotlinx.coroutines.flow.FlowCollector

class CurrencyCollector(private val fragment: GiftCardAdListFragment) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        showCurrency(value)
    }
    private suspend fun showCurrency(currency: String) {
        fragment.binding?.layoutCurrency?.tvCurrency?.text = currency
        fragment.binding?.layoutCurrency?.ivCurrency?.run {
            val data = CryptoUtils.getCurrencyIconUrl(currency)
            // The all-currency drawable is displayed while the image request is in progress; if
            // the binding is null, nothing is loaded.
            load(data) {
                placeholder(R.drawable.icon_all_currency)
            }
        }
    }
}
