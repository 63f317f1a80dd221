/*
 * Writes each emitted balance string into the gift-card list screen's balance label and then calls
 * the fragment's finishRefreshLayout, showing "--" for an empty balance.
 */
package com.jalnevik.coincola.ui.ad

import kotlinx.coroutines.flow.FlowCollector

class BalanceCollector(private val fragment: GiftCardAdListFragment) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        showBalance(value)
    }

    private suspend fun showBalance(balance: String) {
        // Emissions arriving while the ad type is anything other than GIFT_CARD are dropped, so
        // neither the label nor the refresh state changes.
        if (fragment.adContainerViewModel.adType().value == "GIFT_CARD") {
            if (balance.isEmpty()) {
                fragment.binding?.tvBalance?.text = "--"
            } else {
                fragment.binding?.tvBalance?.text = balance
            }
            fragment.finishRefreshLayout()
        }
    }
}
