/*
 * Declares Retrofit suspend calls for creating and editing advertisements: account thresholds, ad
 * detail, current crypto price, then publish and edit. General ads are sent as form fields built
 * from a string map. Gift-card ads are sent as an AdGiftCrdPublishRequest body. Both publish calls
 * add an Int X-FaceChallengeDesc header and the edit calls do not. Every result is a nullable
 * ApiResponse.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.otc.advertise.AccountThresholdsResponse
import com.jalnevik.coincola.model.network.retrofit.request.AdGiftCrdPublishRequest
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.CryptoCurrencyPriceResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdDetailResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdPublishResponse
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

// Kotlin 版本的广告发布相关API

interface AdvertisePublishApi {
    @GET("ad/account/thresholds")
    suspend fun getAccountThresholds(): ApiResponse<AccountThresholdsResponse>?

    @POST("v2/advertisement/{id}")
    suspend fun getAdvertisement(@Path("id") id: String?): ApiResponse<AdDetailResponse>?

    @FormUrlEncoded
    @POST("v1/price")
    suspend fun getCryptoCurrencyPrice(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("currency") currency: String
    ): ApiResponse<CryptoCurrencyPriceResponse>?

    @FormUrlEncoded
    @POST("v3/advertisement/publish")
    suspend fun publishAdvertisement(
        @FieldMap request: Map<String, String>,
        @Header("X-FaceChallengeDesc") descResId: Int
    ): ApiResponse<AdPublishResponse>?

    @FormUrlEncoded
    @POST("v3/advertisement/{id}/edit")
    suspend fun editAdvertisement(
        @Path("id") id: String,
        @FieldMap publishAdMap: Map<String, String>
    ): ApiResponse<AdPublishResponse>?



    @POST("v1/gift_card/advertisement/{id}/edit")
    suspend fun editGiftCardAdvertisement(
        @Path("id") id: String,
        @Body request: AdGiftCrdPublishRequest
    ): ApiResponse<AdPublishResponse>?

    @POST("v1/gift_card/advertisement/publish")
    suspend fun publishGiftCardAdvertisement(
        @Body request: AdGiftCrdPublishRequest,
        @Header("X-FaceChallengeDesc") descResId: Int
    ): ApiResponse<AdPublishResponse>?
}
