/*
 * Wraps the republish call for one advertisement as a function of an ApiService, which the caller
 * supplies. Unlike the unpublish request, it sends a string resource id along with the ad's id.
 */
package com.jalnevik.coincola.ui.ad.manage

import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse

class RepublishAdvertiseRequest(private val bean: MyAdvertisementItemBean) {
    suspend operator fun invoke(service: ApiService): ApiResponse<Unit> {
        return service.republishAdvertise(
            bean.id,
            R.string.auth_face_challenge_before_operator_republish_ad
        )
    }
}
