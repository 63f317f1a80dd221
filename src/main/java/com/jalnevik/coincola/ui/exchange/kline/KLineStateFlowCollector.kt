/*
 * Forwards each state from the view model's K-line flow into a KLineStateSink.
 */
package com.jalnevik.coincola.ui.exchange.kline

class KLineStateFlowCollector(
    private val fragment: PortraitKLineFragment,
) {
    suspend fun run() {
        fragment.viewModel.kLineStateFlow.collect(KLineStateSink(fragment))
    }
}
