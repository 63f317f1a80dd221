/*
 * Sends the request that opens an OTC trade against the current ad. It passes the ad's id, crypto
 * currency and price along with the caller's amount, quantity, coupon and faceDescResId.
 */
package com.jalnevik.coincola.ui.ad

import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse

/**
 * adDetailBean must be set, or the first !! throws before any request is sent.
 */
internal suspend fun TradeRequestCall(
    apiService: ApiService,
    activity:AdDetailActivity,
    amount: Double,
    quantity: Double,
    couponId: String?,
    faceDescResId: Int
): ApiResponse<AdvertiseTradeBean> {

    // The ad's price is converted to Double; no message goes with the order.
    return apiService.createTradeFromOtc(
        activity.adDetailBean!!.id,
        amount,
        activity.adDetailBean!!.crypto_currency,
        activity.adDetailBean!!.price.toDouble(),
        quantity,
        null,
        couponId,
        faceDescResId
    )
}
