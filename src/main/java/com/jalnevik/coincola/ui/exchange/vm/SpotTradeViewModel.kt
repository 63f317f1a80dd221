/*
 * The spot version of the trade page: "EXCHANGE" keeps the base class on the non-margin order
 * endpoints. loadAssets fetches the exchange account's coins and returns an empty list when
 * accounts is null.
 */
package com.jalnevik.coincola.ui.exchange.vm

import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.model.repository.require

/**
 * The spot trade page: the exchange account's coins.
 */
class SpotTradeViewModel(market: MarketDataRepository) : ExchangeTradeViewModel<AssetItemBean>(market) {

    override val businessType = "EXCHANGE"

    override suspend fun loadAssets(): List<AssetItemBean> =
        RetrofitClient.instance.walletKTApi.getExchangeAssetList().require().accounts.orEmpty()
}
