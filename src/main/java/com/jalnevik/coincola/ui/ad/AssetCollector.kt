/*
 * Shows each emitted asset string as the coin name and icon, limits the amount field to that
 * asset's decimal scale, and then calls fetchAsset on the fragment. Each view step is skipped
 * while binding or the coin layout is null.
 */
package com.jalnevik.coincola.ui.ad

import coil.load
import com.jalnevik.coincola.R
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.utils.NumberValueFilter
import kotlinx.coroutines.flow.FlowCollector

class AssetCollector(val adListFragment: GeneralAdListFragment) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        bindAsset(value)
    }
}

private suspend fun AssetCollector.bindAsset(value: String) {
    adListFragment.binding?.layoutCoin?.tvCoin?.text = value
    // icon
    adListFragment.binding?.layoutCoin?.ivCoin?.apply {
        load(CryptoUtils.getIconUrl(value)) {
            L(R.drawable.icon_all_currency)
        }
    }
    // Edt filter
    adListFragment.binding?.layoutCoin?.etAmount?.apply {
        val filter = NumberValueFilter(false, true).withDecimalScale(
            CryptoUtils.getDecimalScale(value)
        )
        // Assigning a one-element array replaces any earlier filters, so switching assets leaves
        // only the newest scale in force.
        filters = arrayOf(filter)
    }

    adListFragment.fetchAsset()
}
