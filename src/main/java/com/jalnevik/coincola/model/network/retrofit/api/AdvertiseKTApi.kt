/*
 * Declares Retrofit suspend calls for trade advertisements: ad detail, gift-card tags, payment
 * types, paged ad lists, the fiat and crypto currencies offered for a scene, exchange rates,
 * crypto prices, and unpublishing or republishing an ad. Every call is a POST and returns a
 * nullable ApiResponse, so callers must handle a null result as well as a failed response. Most
 * calls send form fields. getGiftCardAdList sends a GiftCardListRequest as the body instead, and
 * getGiftCardTagList has no fields and sets the form content type by hand. In getAdListV3, limit
 * and offset page the list, and Retrofit leaves a null filter out of the form. republishAdvertise
 * sends faceDescResId as the X-FaceChallengeDesc header.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.otc.advertise.CryptoCurrencyResponse
import com.jalnevik.coincola.bean.otc.advertise.FiatCurrencyResponse
import com.jalnevik.coincola.bean.otc.advertise.GeneralAdvertisement
import com.jalnevik.coincola.bean.otc.advertise.GiftCardAdvertisement
import com.jalnevik.coincola.bean.otc.advertise.NewAdListResponse
import com.jalnevik.coincola.bean.otc.advertise.PaymentMethodResponse
import com.jalnevik.coincola.model.network.retrofit.request.GiftCardListRequest
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.CryptoCurrencyPriceResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.CurrencyExchangeRateResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdDetailResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.GiftCardTagListResponse
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

// Kotlin 版本的广告相关API

interface AdvertiseKTApi {
    /**
     * id fills the {id} path segment, URL-encoded by Retrofit; AdvertisePublishApi declares the
     * same endpoint with a nullable id.
     */
    @POST("v2/advertisement/{id}")
    suspend fun getAdvertisement(@Path("id") id: String): ApiResponse<AdDetailResponse>?

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("gift_card_tag/list")
    suspend fun getGiftCardTagList(): ApiResponse<GiftCardTagListResponse>?
    @FormUrlEncoded
    @POST("otc/payment_type")
    suspend fun getPaymentType(@Field("scene") scene: String): ApiResponse<PaymentMethodResponse>?

    @FormUrlEncoded
    @POST("v3/advertisement/list")
    suspend fun getAdListV3(
        @Field("currency") currency: String,
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("type") type: String,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int,
        @Field("sort_order") sortOrder: String,
        @Field("country_code") countryCode : String?,
        @Field("payment_provider") paymentProvider:String?,
        @Field("amount") amount:String?,
        @Field("quantity") quantity:String?,
    ): ApiResponse<NewAdListResponse<GeneralAdvertisement>>?

    @POST("gift_card/advertisement/list")
    suspend fun getGiftCardAdList(
        @Body request: GiftCardListRequest
    ): ApiResponse<NewAdListResponse<GiftCardAdvertisement>>?


    @FormUrlEncoded
    @POST("scene/fiat_currency")
    suspend fun getFiatCurrency(@Field("scene") scene: String): ApiResponse<FiatCurrencyResponse>?

    @FormUrlEncoded
    @POST("scene/crypto_currency")
    suspend fun getSupportedCryptoCurrency(@Field("scene") scene: String): ApiResponse<CryptoCurrencyResponse>?

    @FormUrlEncoded
    @POST("currency/exchange_rate")
    suspend fun getCurrencyExchangeRate(
        @Field("base_currency") base_currency: String
    ): ApiResponse<CurrencyExchangeRateResponse>?

    @FormUrlEncoded
    @POST("v1/price")
    suspend fun getCryptoCurrencyPrice(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("currency") currency: String
    ): ApiResponse<CryptoCurrencyPriceResponse>?

    @POST("advertisement/{id}/unpublish")
    suspend fun unpublishAdvertise(@Path("id") id: String): ApiResponse<Unit>?

    @POST("advertisement/{id}/republish")
    suspend fun republishAdvertise(
        @Path("id") id: String, @Header("X-FaceChallengeDesc") faceDescResId: Int
    ): ApiResponse<Unit>?
}
