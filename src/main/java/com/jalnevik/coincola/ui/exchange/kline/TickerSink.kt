/*
 * Passes each ticker emitted by the flow, including null values, to the fragment's updateTicker on
 * the collecting coroutine.
 */
package com.jalnevik.coincola.ui.exchange.kline

import com.jalnevik.coincola.bean.exchange.TickerBean
import kotlinx.coroutines.flow.FlowCollector

internal class TickerSink(
    private val fragment: PortraitKLineFragment,
) : FlowCollector<TickerBean?> {
    override suspend fun emit(value: TickerBean?) {
        onTicker(value)
    }

    suspend fun onTicker(value: TickerBean?) {
        fragment.updateTicker(value)
    }
}
