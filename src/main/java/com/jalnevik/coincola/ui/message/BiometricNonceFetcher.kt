/*
 * Fetches a PAYMENT-scope biometric nonce for an order and wraps every outcome in a Result: a null
 * response, an unsuccessful one (as ApiResponseException) or null data all become failures instead
 * of throwing.
 */
package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.bean.biometric.BiometricNonceResponse
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient

object BiometricNonceFetcher {
  suspend fun fetch(orderId: String): Result<BiometricNonceResponse> {
    return runCatching {
      val it = RetrofitClient.instance.loginRegisterKTApi.getBiometricNonce("PAYMENT", orderId)!!
      if (!it.success) {
        throw ApiResponseException(it)
      }
      it.data!!
    }
  }
}
