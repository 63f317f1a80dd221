package com.jalnevik.coincola.ui.ad

import kotlinx.coroutines.CoroutineScope

class AdListStateCollector(
    private val fragment: GeneralAdListFragment
) : suspend CoroutineScope.() -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // Each emitted trade type goes to a TradeTypeCollector for this fragment.
        fragment.generalViewModel.tradeTypeFlow().collect(TradeTypeCollector(fragment))
    }

}
