/*
 * Marks an order as paid through the given service and returns its response unchanged, with no
 * error handling.
 */
package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse

object PaidTradeCoroutine {
  suspend fun run(
      service: ApiService,
      orderId: String
  ): ApiResponse<AdvertiseTradeBean> {
    return service.paidTrade(orderId)
  }
}
