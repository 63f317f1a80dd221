/*
 * Feeds each value of the view model's currencyFlow to a CurrencyCollector bound to the given
 * fragment.
 */
package com.jalnevik.coincola.ui.ad

class SecondFlowCollector(
    private val fragment: GiftCardAdListFragment,
) {
    suspend fun collectSecondFlow() {
        fragment.giftViewModel.currencyFlow().collect(
            CurrencyCollector(
                fragment
            )
        )
    }
}
