/*
 * Declares Retrofit endpoints for otc trades: complaint reasons and filing, trade detail, marking
 * a trade paid, confirming it, and quick-reply sentences. Most calls are suspend functions.
 * getOrderDetailByOrderIdRx, paidTrade and confirmTrade return RxJava Single values that send
 * nothing until subscribed. The trade id goes into the URL through @Path.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.otc.ComplainReason
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.model.network.retrofit.response.otc.FrequentSentenceResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdvertiseTradeResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.trade.TradeComplainResponse
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * complainTrade takes a prebuilt OkHttp RequestBody, so its content type and encoding come from
 * whoever builds it. getComplainReasons leaves currency out of the query when it is null.
 * modifyFrequentSentence turns each map entry into its own form field beside role_type.
 */
interface TradeKTApi {
    /** complain **/
    @GET("trade/complain-reason")
    suspend fun getComplainReasons(
        @Query("ad_type") adType: String,
        @Query("role") role: String,
        @Query("currency") currency: String?
    ): ApiResponse<List<ComplainReason>>?

    @POST("v1/trade/{id}/complain")
    suspend fun complainTrade(@Path("id") id: String?, @Body reason: RequestBody): ApiResponse<TradeComplainResponse>?

    @FormUrlEncoded
    @POST("user/complain")
    suspend fun complainAd(
        @Field("defendant_id") defendantId: String,
        @Field("advertisement_sn") adId: String?,
        @Field("chat_id") chatId: String?,
        @Field("trade_id") tradeId: String?,
        @Field("subject") subject: String?,
        @Field("content") content: String?
    ): ApiResponse<Unit>?


    @POST("trade/{id}")
    fun getOrderDetailByOrderIdRx(@Path("id") tradeId: String): Single<ApiResponse<AdvertiseTradeBean>>

    /**
     * Same path and method as getOrderDetailByOrderIdRx. This variant suspends and may return
     * null, while the Rx one emits through a Single.
     */
    @POST("trade/{id}")
    suspend fun getOrderDetailByOrderId(@Path("id") tradeId: String): ApiResponse<AdvertiseTradeBean>?

    @POST("trade/{id}/paid")
    fun paidTrade(@Path("id") id: String): Single<Response<AdvertiseTradeBean>>

    /**
     * The password travels in the form body and never in the URL, and the Int and Boolean headers
     * go out as text. The returned Single makes a fresh request on every subscription.
     */
    @FormUrlEncoded
    @POST("v2/trade/{id}/confirm")
    fun confirmTrade(
        @Path("id") id: String,
        @Field("password") password: String,
        @Header("X-CodeInputDesc") codeDescResId: Int,
        @Header("X-CodeSendAuto") autoSend: Boolean,
        @Header("X-FaceChallengeDesc") faceDesResId: Int
    ): Single<Response<AdvertiseTradeResponse>>


    /** 快捷回复 **/
    @FormUrlEncoded
    @POST("v1/frequent_sentence/get")
    suspend fun getFrequentSentence(
        @Header("NotGoLogin") notGoLogin: Boolean,
        @Field("role_type") roleType: String?
    ): ApiResponse<FrequentSentenceResponse>?

    @FormUrlEncoded
    @POST("v1/frequent_sentence/modify")
    suspend fun modifyFrequentSentence(
        @Field("role_type") roleType: String,
        @FieldMap sentenceMap: MutableMap<String, String?>
    ): ApiResponse<Unit>?
}
