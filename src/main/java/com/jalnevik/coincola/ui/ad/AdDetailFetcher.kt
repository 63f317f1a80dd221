/*
 * Fetches one advertisement's detail from an ApiService, using the id of the advertisement fixed
 * at construction.
 */
package com.jalnevik.coincola.ui.ad

import com.jalnevik.coincola.bean.otc.advertise.BaseAdvertisement
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdDetailResponse

class AdDetailFetcher(
    private val advertisement: BaseAdvertisement,
) {
    /**
     * As an invoke operator, an instance is called like a function, as fetcher(api).
     */
    suspend operator fun invoke(retrofit: ApiService): ApiResponse<AdDetailResponse> {
        return retrofit.getAdvertisement(advertisement.id)
    }
}
