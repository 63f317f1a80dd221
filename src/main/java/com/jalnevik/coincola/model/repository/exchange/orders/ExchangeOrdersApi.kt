package com.jalnevik.coincola.model.repository.exchange.orders

import com.jalnevik.coincola.model.network.retrofit.response.exchange.ExchangeOrderDetailResponse

/**
 * The orders of one exchange account (spot or margin).
 */
interface ExchangeOrdersApi {

    /**
     * The order's fills; a failed request throws.
     */
    suspend fun getOrderDetails(orderId: String, symbol: String): ExchangeOrderDetailResponse
}
