/*
 * Carries an order id and, when invoked with an API service, asks it to restart that order's
 * trade, returning the response as is.
 */
package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse

class RestartTradeRequest(private val orderId: String) {
    suspend operator fun invoke(apiService: ApiService): ApiResponse<AdvertiseTradeBean> {
        return apiService.restartTrade(orderId)
    }
}
