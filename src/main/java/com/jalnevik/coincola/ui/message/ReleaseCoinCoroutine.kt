/*
 * Confirms a coin release by encrypting the password and sending it with the order id to
 * confirmTrade. It also passes two string resource ids and a true flag, whose use is left to the
 * service.
 */
package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdvertiseTradeResponse
import com.jalnevik.coincola.support.PasswordEncryptor

object ReleaseCoinCoroutine {
  suspend fun run(
      service: ApiService,
      orderId: String,
      password: String
  ): ApiResponse<AdvertiseTradeResponse> {
    val encryptPin = PasswordEncryptor.encrypt(password.toCharArray())
    return service.confirmTrade(
        orderId,
        encryptPin,
        R.string.otc_order_verification_code_tip,
        true,
        R.string.auth_face_challenge_before_operator_release
    )
  }
}
