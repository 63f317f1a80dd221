/*
 * Gets a spot order's fills through the exchange API's spot endpoint. require() throws when the
 * envelope is missing, failed or empty of data.
 */
package com.jalnevik.coincola.model.repository.exchange.orders

import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.exchange.ExchangeOrderDetailResponse
import com.jalnevik.coincola.model.repository.require

class SpotOrdersApi : ExchangeOrdersApi {

    override suspend fun getOrderDetails(orderId: String, symbol: String): ExchangeOrderDetailResponse =
        RetrofitClient.instance.exchangeKTApi.getOrderDetails(orderId, symbol).require()
}
