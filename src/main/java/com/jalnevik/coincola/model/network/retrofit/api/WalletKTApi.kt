/*
 * Suspending wallet queries for the OTC, exchange and margin asset lists, a ticket id, and the
 * total asset value in a fiat currency. Every call returns a nullable ApiResponse that callers
 * must null-check. The two getAccountTotal overloads use different transports: one posts form
 * fields and the other sends a GET with query parameters.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.wallet.AssetFiatTotal
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.bean.wallet.AssetTotalResponse
import com.jalnevik.coincola.bean.wallet.TicketIdBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.AssetListResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The argument types pick the overload. getAccountTotal("X", "USD") posts a form with NotGoLogin
 * true. getAccountTotal("USD", listOf("a", "b")) sends a GET with fiat=USD&types[]=a&types[]=b.
 */
interface WalletKTApi {
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("otc/account/list")
    suspend fun getOtcAssetList(): ApiResponse<AssetListResponse<AssetItemBean>?>?

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("exchange/account/list")
    suspend fun getExchangeAssetList(): ApiResponse<AssetListResponse<AssetItemBean>?>?

    @FormUrlEncoded
    @POST("exchange/margin/account/list")
    suspend fun getMarginAccountList(@Field("symbol") symbol: String?): ApiResponse<AssetListResponse<MarginSymbolAssetBean>?>?

    @POST("ticket/id")
    suspend fun getTicketId(): ApiResponse<TicketIdBean?>?

    @FormUrlEncoded
    @POST("account/asset/total")
    suspend fun getAccountTotal(
        @Field("type") type: String,
        @Field("currency") currency: String,
        @Header("NotGoLogin") notGoLogin: Boolean = true
    ): ApiResponse<AssetTotalResponse?>?

    @GET("account/asset/list")
    suspend fun getAccountTotal(
        @Query("fiat") currency: String,
        @Query("types[]") types: List<String>?
    ): ApiResponse<AssetFiatTotal?>?
}
