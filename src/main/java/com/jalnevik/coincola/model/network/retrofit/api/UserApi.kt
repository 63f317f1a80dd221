/*
 * Declares Retrofit endpoints for the current user's account and for relations with other users:
 * profile lookup, trades with a user, trust and block lists, advertisements, renaming, avatar
 * upload, fiat currency choice and notification switches. Every endpoint is a POST. Most calls
 * return an RxJava Single wrapping Response, which sends nothing until it is subscribed. The four
 * suspend functions return a nullable ApiResponse instead and must be called from a coroutine.
 * List endpoints page with the form fields limit and offset, while per-user actions put the user
 * id into the URL path.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.user.CurrencyResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.MyAdvertiserResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.trade.TrustTradeResponse
import com.jalnevik.coincola.model.network.retrofit.response.user.AuthenticationResponse
import com.jalnevik.coincola.model.network.retrofit.response.user.NotificationSwitchResponse
import com.jalnevik.coincola.model.network.retrofit.response.user.OtherUserProfileResponse
import com.jalnevik.coincola.model.network.retrofit.response.user.TrustUserListResponse
import com.jalnevik.coincola.model.network.retrofit.response.user.UserProfileResponse
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * Retrofit builds the implementation from these annotations, so each relative path resolves
 * against the base URL of the Retrofit instance that creates it.
 */
interface UserApi {
    /**
     * The token is sent as the Authorization header exactly as passed, because Retrofit adds no
     * scheme prefix of its own.
     */
    @POST("user/logout")
    suspend fun signOut(@Header("Authorization") authToken: String): ApiResponse<String?>?

    @POST("user/authentication")
    fun getUserAuthentication(): Single<Response<AuthenticationResponse?>>

    /**
     * 获取当前用户信息
     */
    @POST("v1/user/profile")
    fun getProfile(): Single<Response<UserProfileResponse?>>

    /**
     * 通过用户Id获取用户信息
     */
    @POST("user/{userId}/profile")
    fun getProfileByUserId(@Path("userId") userId: String): Single<Response<OtherUserProfileResponse?>>

    /**
     * Paging is sent as form fields in the body, so limit 20 with offset 40 sends
     * limit=20&offset=40 and asks for the third page of twenty.
     */
    @FormUrlEncoded
    @POST("user/{id}/trades")
    fun getTradeRecordsWithUser(
        @Path("id") id: String?,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): Single<Response<TrustTradeResponse?>>

    /**
     * 添加信任用户
     */
    @POST("user/{userId}/trust")
    fun setTrustUser(@Path("userId") userId: String): Single<Response<Void?>?>

    /**
     * 移除信任用户
     */
    @POST("user/{userId}/distrust")
    fun setDistrustUser(@Path("userId") userId: String): Single<Response<Void?>?>

    /**
     * 屏蔽
     */
    @POST("user/{userId}/block")
    fun setBlockUser(@Path("userId") userId: String): Single<Response<Void?>?>

    /**
     * 解除屏蔽
     */
    @POST("user/{userId}/unblock")
    fun setUnblockUser(@Path("userId") userId: String): Single<Response<Void?>?>

    /**
     * 获取信任用户列表
     */
    @FormUrlEncoded
    @POST("user/trusted")
    fun getTrustedUserList(
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): Single<Response<TrustUserListResponse?>>

    /**
     * 获取用户信任列表
     */
    @FormUrlEncoded
    @POST("user/trusting")
    fun getTrustingUserList(
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): Single<Response<TrustUserListResponse?>>

    /**
     * 获取屏蔽用户列表
     */
    @FormUrlEncoded
    @POST("user/blocking")
    fun getBlockingUserList(
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): Single<Response<TrustUserListResponse?>>

    /**
     * 获取用户发布的广告列表
     */
    @FormUrlEncoded
    @POST("v2/user/{user_id}/advertisements")
    fun getUserAdvertisements(
        @Path("user_id") userId: String,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int,
        @Field("status") status: String,
        @Field("type") type: String
    ): Single<Response<MyAdvertiserResponse?>>

    /**
     * Retrofit percent-encodes the name inside the form body, so the caller passes spaces and
     * non-ASCII text unescaped.
     */
    @FormUrlEncoded
    @POST("user/rename")
    fun renameUser(@Field("name") name: String): Single<Response<Void?>?>

    @Multipart
    @POST("v1/avatar/set")
    fun setUserAvatar(@Part img: MultipartBody.Part): Single<Response<String?>?>

    /**
     * NotGoLogin defaults to true and goes out as the header text true. getCurrency and
     * getCurrencyByRx below post to the same path, one suspending and one returning a Single.
     */
    @FormUrlEncoded
    @POST("scene/fiat_currency/select")
    suspend fun setCurrency(
        @Field("scene") scene: String,
        @Field("currency") currency: String,
        @Header("NotGoLogin") notGoLogin: Boolean = true
    ): ApiResponse<Unit?>?

    @FormUrlEncoded
    @POST("scene/default/fiat_currency")
    suspend fun getCurrency(@Field("scene") scene: String): ApiResponse<CurrencyResponse?>?

    @FormUrlEncoded
    @POST("scene/default/fiat_currency")
    fun getCurrencyByRx(@Field("scene") scene: String): Single<Response<CurrencyResponse?>>

    /**
     * Retrofit leaves a null type out of the form body, and status is sent as the text true or
     * false.
     */
    @FormUrlEncoded
    @POST("notification/switch")
    suspend fun switchNotification(
        @Field("status") status: Boolean,
        @Field("type") type: String?
    ): ApiResponse<NotificationSwitchResponse?>?
}
