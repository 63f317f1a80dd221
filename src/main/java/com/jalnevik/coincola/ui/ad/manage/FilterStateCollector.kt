/*
 * Mirrors each emitted filter state onto the fragment's crypto currency, currency and ad type
 * views, then tells the fragment the filter changed.
 */
package com.jalnevik.coincola.ui.ad.manage

import com.jalnevik.coincola.ui.ad.viewmodel.ManageUiState
import kotlinx.coroutines.flow.FlowCollector

class FilterStateCollector(private val fragment: AdPublishListFragment):FlowCollector<ManageUiState> {
    override suspend fun emit(value: ManageUiState) {
        handleViewState(value)
    }

    private suspend fun handleViewState(uiState: ManageUiState) = with(fragment) {
        setCryptoCurrencyView(uiState.cryptoCurrency)
        setCurrencyView(uiState.currency)
        setAdTypeView(uiState.adType)
        // Called only after all three views show the new state.
        notifyFilterChanged()
    }
}
