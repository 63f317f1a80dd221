package com.jalnevik.coincola.ui.exchange.vm

import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.model.repository.require

/**
 * The margin trade page: the margin account's pairs, each with its base and quote coins.
 */
class MarginTradeViewModel(market: MarketDataRepository) : ExchangeTradeViewModel<MarginSymbolAssetBean>(market) {

    override val businessType = "MARGIN"

    override suspend fun loadAssets(): List<MarginSymbolAssetBean> =
        RetrofitClient.instance.walletKTApi.getMarginAccountList(null).require().accounts.orEmpty()
}
