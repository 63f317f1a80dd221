package com.jalnevik.coincola.ui.ad

import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse

/**
 * Throws before any request if adDetailBean is null.
 */
internal suspend fun TradeRequestCall(
    apiService: ApiService,
    activity:AdDetailActivity,
    quantity: Double,
    currency: Double,
    paymentMethodId: String,
    orderType: Int
): ApiResponse<AdvertiseTradeBean> {

    // The ad's price is converted to Double, and null is passed between the currency amount and
    // payment method.
    return apiService.createTradeFromOtc(
        activity.adDetailBean!!.id,
        quantity,
        activity.adDetailBean!!.crypto_currency,
        activity.adDetailBean!!.price.toDouble(),
        currency,
        null,
        paymentMethodId,
        orderType
    )
}
