package com.jalnevik.coincola.utils

import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient

/**
 * The crypto currencies a scene offers (OTC_GENERAL, OTC_GIFT_CARD, OTC_TRANSFER,
 * EXCHANGE_TRANSFER), as the server lists them.
 */
object ConfigRepository {

    /**
     * The codes in the server's order. A refusal throws ApiResponseException with its message.
     */
    suspend fun getCryptoCurrencies(scene: String): List<String> {
        val response = RetrofitClient.instance.advertiseApi.getSupportedCryptoCurrency(scene)
            ?: throw IllegalStateException("no answer for $scene")
        if (!response.success) throw ApiResponseException(response)
        return response.data?.crypto_currencies.orEmpty().map { it.code }
    }
}
