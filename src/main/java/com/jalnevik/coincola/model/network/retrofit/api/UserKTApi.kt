/*
 * Coroutine versions of the current user's profile and avatar calls, plus a call that sets an NFT
 * as the avatar by its id. Each function suspends and yields a nullable ApiResponse, so callers
 * must null-check it before reading the data.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.user.NftAvatarResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.user.UserProfileResponse
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UserKTApi {
    /**
     * 获取当前用户信息
     */
    @POST("v1/user/profile")
    suspend fun getProfile(): ApiResponse<UserProfileResponse?>?

    @Multipart
    @POST("v1/avatar/set")
    suspend fun setUserAvatar(@Part img: MultipartBody.Part): ApiResponse<String?>?

    @FormUrlEncoded
    @POST("nft/set/avatar")
    suspend fun setUserNftAvatar(@Field("nft_id") nftId: String): ApiResponse<NftAvatarResponse?>?
}
