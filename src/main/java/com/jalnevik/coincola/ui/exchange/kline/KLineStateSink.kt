/*
 * Receives each K-line UI state from the flow and passes its data to the fragment's chart adapter,
 * running on the collecting coroutine.
 */
package com.jalnevik.coincola.ui.exchange.kline

import com.jalnevik.coincola.ui.exchange.vm.KLineUiState
import kotlinx.coroutines.flow.FlowCollector

internal class KLineStateSink(
    private val fragment: PortraitKLineFragment,
) : FlowCollector<KLineUiState> {
    override suspend fun emit(value: KLineUiState) {
        onKLineState(value)
    }

    suspend fun onKLineState(state: KLineUiState) {
        fragment.kChartAdapter.setData(state.data)
    }
}
