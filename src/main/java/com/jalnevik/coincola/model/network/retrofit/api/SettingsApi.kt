/*
 * Declares Retrofit calls that set the user's language through one form field and fetch the KYC
 * level thresholds, the latter by a POST with no body.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.user.kyc.KycLevelThresholdBean
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface SettingsApi {
    @FormUrlEncoded
    @POST("language/set")
    suspend fun setLanguage(@Field("language") language: String): ApiResponse<Unit>?

    @POST("v2/user/kyc_level_threshold/get")
    suspend fun getKycLevelThreshold(): ApiResponse<List<KycLevelThresholdBean>>?

}
