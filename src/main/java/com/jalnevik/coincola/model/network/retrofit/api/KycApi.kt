package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.kyc.CountryListResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface KycApi {

    /**
     * The countries offered for a scene, e.g. OTC_GENERAL or a KYC scene.
     */
    @FormUrlEncoded
    @POST("kyc/country_codes")
    suspend fun getCountryCode(@Field("scene") scene: String): ApiResponse<CountryListResponse>
}
