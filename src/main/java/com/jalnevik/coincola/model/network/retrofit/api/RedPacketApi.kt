/*
 * Declares the Retrofit call that sends a red packet: a form POST whose fields and verification
 * headers come straight from the caller, answered with a TicketIdApiResponse.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.model.network.retrofit.response.TicketIdApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.redpacket.SendRedPacketResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface RedPacketApi {
    /**
     * The leading slash makes this path absolute, so Retrofit resolves it against the host root
     * and drops any path in the base URL. name and wishes are left out of the body when null.
     */
    @FormUrlEncoded
    @POST("/user_red_packet/send")
    suspend fun sendRedPacket(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("ticket_id") ticketId: String,
        @Field("number") number: String,
        @Field("password") password: String,
        @Field("quantity") quantity: String,
        @Field("name") name: String?,
        @Field("wishes") wishes: String?,
        @Header("X-CodeSendAuto") autoSend: Boolean,
        @Header("X-FaceChallengeDesc") faceDescResId: Int
    ): TicketIdApiResponse<SendRedPacketResponse>?
}
