/*
 * Declares RxJava Single calls that list the user's coupons, find coupons usable for an OTC or
 * exchange trade, and bind a coupon to a trade. Each call POSTs form fields and emits a Response
 * wrapper.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.model.network.retrofit.response.coupon.CouponListResponse
import com.jalnevik.coincola.model.network.retrofit.response.coupon.SceneCouponResponse
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface CouponApi {

    /**
     * offset and limit page the list; notGoLogin goes out as the NotGoLogin header, "true" or
     * "false", and is false by default.
     */
    @FormUrlEncoded
    @POST("coupon/me")
    fun getCouponList(
        @Field("status") status: String,
        @Field("offset") offset: Int,
        @Field("limit") limit: Int,
        @Header("NotGoLogin") notGoLogin:Boolean = false
    ): Single<Response<CouponListResponse>>


    /**
     * Any field may be null, and Retrofit leaves null fields out of the form.
     */
    @FormUrlEncoded
    @POST("coupon/otc")
    fun queryOtcSceneCoupon(
        @Field("ad_id") adId: String?,
        @Field("trade_quantity") amount: String?,
        @Field("trade_amount") fiatAmount: String?,
        @Field("trade_id") orderId: String?
    ): Single<Response<SceneCouponResponse>>

    /**
     * currencyPair is sent as symbol; amount, quantity and price are left out of the form when
     * null.
     */
    @FormUrlEncoded
    @POST("coupon/exchange")
    fun queryExchangeSceneCoupon(
        @Field("symbol") currencyPair: String,
        @Field("side") side: String,
        @Field("type") type: String,
        @Field("trade_amount") amount: String?,
        @Field("trade_quantity") quantity: String?,
        @Field("price") price: String?
    ): Single<Response<SceneCouponResponse>>

    /**
     * operationType and tradeId are required, while a null userCouponId is left out of the form.
     */
    @FormUrlEncoded
    @POST("coupon/bind")
    fun tradeCouponOperation(
        @Field("operation_type") operationType: String,
        @Field("trade_id") tradeId: String,
        @Field("user_coupon_id") userCouponId: String?
    ): Single<Response<Unit>>
}
