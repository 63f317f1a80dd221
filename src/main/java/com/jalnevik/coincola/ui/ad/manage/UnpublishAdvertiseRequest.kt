/*
 * Wraps the unpublish call for one advertisement as a function of an ApiService, sending only the
 * ad's id and returning the ApiResponse as it comes back.
 */
package com.jalnevik.coincola.ui.ad.manage

import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse

class UnpublishAdvertiseRequest(private val bean: MyAdvertisementItemBean) {
    suspend operator fun invoke(service: ApiService): ApiResponse<Unit> {
        return service.unpublishAdvertise(bean.id)
    }
}
