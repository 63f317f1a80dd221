/*
 * Feeds each value of the view model's balanceFlow to a BalanceCollector bound to the given
 * fragment.
 */
package com.jalnevik.coincola.ui.ad

class ThirdFlowCollector(
    private val fragment: GiftCardAdListFragment,
) {
    suspend fun collectThirdFlow() {
        fragment.giftViewModel.balanceFlow().collect(
            BalanceCollector(
                fragment
            )
        )
    }
}
