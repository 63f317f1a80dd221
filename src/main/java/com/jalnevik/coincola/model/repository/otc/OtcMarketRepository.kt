package com.jalnevik.coincola.model.repository.otc

import com.jalnevik.coincola.bean.otc.CurrencyExchangeRateBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.otc.CryptoCurrencyPriceResponse
import com.jalnevik.coincola.model.repository.require
import javax.inject.Inject
import javax.inject.Singleton

/**
 * OTC market data.
 */
@Singleton
class OtcMarketRepository @Inject constructor() {

    /**
     * The fiat exchange rates against base, by quote currency. A failed load throws.
     */
    suspend fun getExchangeRates(base: String): Map<String, CurrencyExchangeRateBean> =
        RetrofitClient.instance.advertiseApi.getCurrencyExchangeRate(base).require()
            .currency_exchange_rates.orEmpty().associateBy { it.quote_currency }

    /**
     * The coin's price in the fiat currency. A failed load throws.
     */
    suspend fun getCryptoCurrencyPrice(cryptoCurrency: String, currency: String): CryptoCurrencyPriceResponse =
        RetrofitClient.instance.advertiseApi.getCryptoCurrencyPrice(cryptoCurrency, currency).require()
}
