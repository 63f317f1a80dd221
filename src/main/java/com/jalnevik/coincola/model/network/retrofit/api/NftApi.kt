/*
 * Retrofit declarations for the user's NFTs. They cover paged lists of NFTs and events, single NFT
 * and event lookups, a withdrawal fee quote, the withdrawal itself, and a share link. Every call
 * suspends and returns the server's ApiResponse envelope. All calls except the share link are
 * form-encoded POSTs.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.nft.NftEntity
import com.jalnevik.coincola.bean.nft.NftEvent
import com.jalnevik.coincola.bean.nft.NftWithDrawResponse
import com.jalnevik.coincola.bean.nft.OneLinkResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface NftApi {

    /**
     * Pages through the user's NFTs with offset and limit, sent as form fields.
     */
    @FormUrlEncoded
    @POST("nft/list")
    suspend fun getMyNftList(@Field("offset") offset: Int, @Field("limit") limit: Int): ApiResponse<List<NftEntity>>

    /**
     * Events of one NFT, or of all the user's NFTs when nftId is null.
     */
    @FormUrlEncoded
    @POST("nft/event/list")
    suspend fun getNftEvent(
        @Field("nft_id") nftId: String?,
        @Field("offset") offset: Int,
        @Field("limit") limit: Int
    ): ApiResponse<List<NftEvent>>

    /**
     * Returns one NFT as the same NftEntity type the list returns.
     */
    @FormUrlEncoded
    @POST("nft/detail")
    suspend fun getNftDetail(@Field("nft_id") nftId: String): ApiResponse<NftEntity>

    @FormUrlEncoded
    @POST("nft/event/detail")
    suspend fun getNftEventDetail(@Field("event_id") eventId: String): ApiResponse<NftEvent>

    /**
     * Returns the fee of withdrawing this NFT, as an NftWithDrawResponse.
     */
    @FormUrlEncoded
    @POST("nft/withdraw/fee")
    suspend fun getWithdrawNftFee(@Field("nft_id") nftId: String): ApiResponse<NftWithDrawResponse>

    /**
     * The password is encrypted by the caller; walletType is the approved wallet's type.
     */
    @FormUrlEncoded
    @POST("nft/withdraw")
    suspend fun withdrawNft(
        @Field("nft_id") nftId: String,
        @Field("address") address: String,
        @Field("password") password: String,
        @Field("wallet_type") walletType: String?
    ): ApiResponse<Any?>

    /**
     * A share link; the caller passes the two deep links already URL-encoded.
     */
    @GET("onelink/share")
    suspend fun getNftShareOneLink(
        @Query("pid") mediaSource: String,
        @Query("c") campaign: String,
        @Query("af_channel") channel: String,
        @Query("deep_link_value", encoded = true) deepLink: String,
        @Query("af_dp") appLink: String,
        @Query("af_web_dp", encoded = true) webLink: String
    ): ApiResponse<OneLinkResponse>
}
