/*
 * Declares Retrofit endpoints for app-level services: push token reporting, IP-based country code,
 * home summary, live news, remote config, appsflyer_id binding and available popups. Most are
 * suspend calls that return a nullable wrapper. getRemoteConfig instead returns a Retrofit Call,
 * which sends nothing until the caller executes or enqueues it. getAvailablePopups sends its
 * request object as a body serialized by the converter, not as a form.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.common.SummaryResponse
import com.jalnevik.coincola.bean.config.RemoteConfigBean
import com.jalnevik.coincola.bean.other.BindAppsflyerIdResponse
import com.jalnevik.coincola.model.network.retrofit.request.AvailablePopupsRequest
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.model.network.retrofit.response.others.AvailablePopupsResponse
import com.jalnevik.coincola.model.network.retrofit.response.others.LiveNewsListResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * getCountryCodeByIp returns the plain Response<String> wrapper rather than ApiResponse.
 * getLiveNewsList sends id and limit as integer form fields.
 */
interface OthersApi {

    /**
     * 上报PushId
     * @param tokenId tokenId
     */
    @FormUrlEncoded
    @POST("push/report")
    suspend fun reportPushID(
        @Field("channel") channel: String,
        @Field("token_id") tokenId: String
    ): ApiResponse<Unit>?

    /**
     * 获取ip对应国家编号
     * */
    @POST("v2/ip_country_code/get")
    suspend fun getCountryCodeByIp(): Response<String>?

    /**
     * 获取首页属性
     * */
    @GET("home/summary")
    suspend fun getHomeSummary(): ApiResponse<SummaryResponse>?

    /**
     * 获取快讯
     * */
    @FormUrlEncoded
    @POST("lives/list")
    suspend fun getLiveNewsList(@Field("id") id: Int, @Field("limit") limit: Int): ApiResponse<LiveNewsListResponse>?

    @GET("asset-info")
    fun getRemoteConfig(): Call<RemoteConfigBean>

    /**
     * Both appsflyer methods post the same field to the same path and return the same type, so the
     * two calls build identical requests.
     */
    @POST("appsflyer/bind")
    @FormUrlEncoded
    suspend fun bindAppsflyerId(
        @Field("appsflyer_id") appsflyerId: String
    ): ApiResponse<BindAppsflyerIdResponse>?

    @POST("appsflyer/bind")
    @FormUrlEncoded
    suspend fun bindAppsflyerIdKT(
        @Field("appsflyer_id") appsflyerId: String
    ): ApiResponse<BindAppsflyerIdResponse>?

    @POST("popups/available")
    suspend fun getAvailablePopups(
        @Body param: AvailablePopupsRequest
    ): ApiResponse<AvailablePopupsResponse>?
}
