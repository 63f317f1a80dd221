/*
 * Requests a PAYMENT biometric nonce for bizId from the login API and returns the response data
 * wrapped in a Result.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.bean.biometric.BiometricNonceResponse
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import kotlinx.coroutines.CoroutineScope

suspend fun BiometricNonceFetcher(
    lifecycleScope: CoroutineScope,
    bizId: String,
): Result<BiometricNonceResponse> = runCatching {
    val api = RetrofitClient.instance.loginRegisterKTApi
    val response =
        api.getBiometricNonce(
            "PAYMENT",
            bizId,
        )!!
    // A reply with success false becomes an ApiResponseException carrying the response. A null
    // response or null data raises NullPointerException, which runCatching also captures.
    if (!response.success) {
        throw ApiResponseException(response)
    }
    // Failures are returned as a failed Result instead of being thrown.
    response.data!!
}
