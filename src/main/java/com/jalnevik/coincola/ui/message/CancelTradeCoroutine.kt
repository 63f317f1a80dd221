package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.bean.otc.order.OrderCancelReason
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.TipApiResponse

object CancelTradeCoroutine {
  suspend fun run(
      service: ApiService,
      orderId: String,
      orderCancelReason: OrderCancelReason
  ): TipApiResponse<AdvertiseTradeBean> {
    // Returns the response unchanged, so callers check the outcome and handle request errors.
    return service.cancelTrade(orderId, orderCancelReason)
  }
}
