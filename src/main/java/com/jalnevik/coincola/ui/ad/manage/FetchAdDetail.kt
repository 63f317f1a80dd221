/*
 * Loads one advertisement's detail by its id and wraps the call in a Result.
 */
package com.jalnevik.coincola.ui.ad.manage

import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdDetailResponse

class FetchAdDetail(private val adId:String) {
    suspend operator fun invoke()
    : Result<ApiResponse<AdDetailResponse>> = runCatching {
        // A null response fails the !! check and becomes a failed Result rather than throwing.
        com.jalnevik.coincola.model.network.retrofit.RetrofitClient.instance
            .advertiseApi
            .getAdvertisement(adId)!!
    }
}
