/*
 * Collects the view model's trade type flow and passes each value to a TradeTypeCollector for the
 * fragment.
 */
package com.jalnevik.coincola.ui.ad

import kotlinx.coroutines.CoroutineScope

class AdListStateCollector(
    private val fragment: GeneralAdListFragment
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.generalViewModel.tradeType.collect(TradeTypeCollector(fragment))
    }

}
