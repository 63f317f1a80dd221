package com.jalnevik.coincola.ui.exchange

import com.jalnevik.coincola.model.repository.wallet.IAsset
import com.jalnevik.coincola.ui.exchange.vm.ExchangeTradeViewModel

/**
 * Hands its child pages (the current orders) the trade page's view model.
 */
interface ViewModelProvider<Asset : IAsset> {
    fun getExchangeTradeViewModel(): ExchangeTradeViewModel<Asset>
}
