/*
 * Fetches one advertisement's detail. The ad is fixed when the object is built, and the service is
 * supplied on each call.
 */
package com.jalnevik.coincola.ui.ad

import com.jalnevik.coincola.bean.otc.advertise.BaseAdvertisement
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdDetailResponse

internal class AdDetailLoader(
    private val advertisement: BaseAdvertisement
) : suspend (ApiService) -> ApiResponse<AdDetailResponse> {

    override suspend operator fun invoke(service: ApiService): ApiResponse<AdDetailResponse> {
        // Each call sends a new request keyed only by the ad's id; nothing is cached between
        // calls.
        return service.getAdvertisement(advertisement.id)
    }

}
