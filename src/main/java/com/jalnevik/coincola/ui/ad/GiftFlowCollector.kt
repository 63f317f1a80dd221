/*
 * Feeds each value of the view model's tradeTypeFlow to a TradeTypeCollector bound to the given
 * fragment.
 */
package com.jalnevik.coincola.ui.ad

class GiftFlowCollector(
    private val fragment: GiftCardAdListFragment,
) {
    suspend fun collectGiftFlow() {
        fragment.giftViewModel.tradeTypeFlow().collect(
            TradeTypeCollector(
                fragment
            )
        )
    }
}
