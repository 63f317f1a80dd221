/*
 * Holds three strings and passes them, in constructor order, to the service's trade confirmation
 * call when invoked.
 */
package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdvertiseTradeResponse

class ConfirmTradeFromBioRequest(
    private val value1: String,
    private val value2: String,
    private val value3: String
) {
    /**
     * The operator form lets callers write request(service) and returns the service's response
     * unchanged.
     */
    suspend operator fun invoke(apiService: ApiService): ApiResponse<AdvertiseTradeResponse> {
        return apiService.confirmTradeFromBio(value1, value2, value3)
    }
}
