/*
 * Forwards each ticker from the view model's flow into a TickerSink.
 */
package com.jalnevik.coincola.ui.exchange.kline

class TickerFlowCollector(
    private val fragment: PortraitKLineFragment,
) {
    suspend fun run() {
        fragment.viewModel.tickerFlow.collect(TickerSink(fragment))
    }
}
