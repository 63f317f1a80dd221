/*
 * Declares the Retrofit endpoints for exchange market data and for spot and margin orders. Each is
 * a suspend call that sends its arguments as a form-encoded POST body and returns the server's
 * ApiResponse wrapper, or null. The market reads (ticker list, single ticker, depth, kline, latest
 * trades, currency price) keep no state between calls, so every request carries its own symbol or
 * currency. The margin order calls match the spot ones field for field and differ only in the
 * margin path segment, except that the margin list adds a role field.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.exchange.DepthBean
import com.jalnevik.coincola.bean.exchange.ExchangeOrderBean
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.exchange.CandlestickListResponse
import com.jalnevik.coincola.model.network.retrofit.response.exchange.CurrencyPriceResponse
import com.jalnevik.coincola.model.network.retrofit.response.exchange.ExchangeOrderDetailResponse
import com.jalnevik.coincola.model.network.retrofit.response.exchange.GetOrderListResponse
import com.jalnevik.coincola.model.network.retrofit.response.exchange.TickersResponse
import com.jalnevik.coincola.model.network.retrofit.response.exchange.TradeListResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface ExchangeKTApi {
    @POST("exchange/market/ticker/list")
    @FormUrlEncoded
    suspend fun getCurrencyTickerList(@Field("currency") currency: String): ApiResponse<TickersResponse>?

    @POST("exchange/market/ticker")
    @FormUrlEncoded
    suspend fun getSymbolTicker(@Field("symbol") symbol: String): ApiResponse<TickerBean>?

    @POST("exchange/market/depth")
    @FormUrlEncoded
    suspend fun getDepth(
        @Field("symbol") symbol: String,
        @Field("levels") levels: Int,
        @Field("price_precision") pricePrecision: Int
    ): ApiResponse<DepthBean>?


    @POST("exchange/market/kline")
    @FormUrlEncoded
    suspend fun getCandlestickList(
        @Field("symbol") symbol: String,
        @Field("interval") interval: String,
        @Field("since") since: Long,
        @Field("limit") limit: Int
    ): ApiResponse<CandlestickListResponse>?

    @POST("exchange/market/latest_trade")
    @FormUrlEncoded
    suspend fun getTradeList(
        @Field("symbol") symbol: String,
        @Field("limit") limit: Int
    ): ApiResponse<TradeListResponse>?


    /**
     * 币币交易下单
     * @param symbol 币对
     * @param side 订单方向
     * @param type 订单类型
     * @param amount 总买入数量
     * @param price 价格
     */
    @FormUrlEncoded
    @POST("exchange/order/create")
    suspend fun createOrder(
        @Field("symbol") symbol: String,
        @Field("side") side: String,
        @Field("type") type: String,
        @Field("amount") amount: String?,
        @Field("price") price: String?,
        @Field("quantity") quantity: String?,
        @Field("user_coupon_id") userCouponId: String?,
        @Header("X-FaceChallengeDesc") faceDescResId: Int
    ): ApiResponse<ExchangeOrderBean>?

    /**
     * 取消 币币订单
     * @param id 系统订单ID
     * @param symbol 币种对
     */
    @FormUrlEncoded
    @POST("exchange/order/cancel")
    suspend fun cancelOrder(
        @Field("id") id: String,
        @Field("symbol") symbol: String
    ): ApiResponse<Unit>?

    /**
     * 一键撤销币币订单
     * @param symbol 币种对
     */
    @FormUrlEncoded
    @POST("exchange/order/cancel_all")
    suspend fun cancelAllOrders(
        @Field("symbol") symbol: String?,
    ): ApiResponse<Unit>?

    /**
     * 获取订单详情
     * @param id 系统订单ID
     * @param symbol 币种对
     */
    @FormUrlEncoded
    @POST("exchange/order/details")
    suspend fun getOrderDetails(
        @Field("id") id: String,
        @Field("symbol") symbol: String
    ): ApiResponse<ExchangeOrderDetailResponse>?

    @FormUrlEncoded
    @POST("exchange/order/list")
    suspend fun getOrderList(
        @Field("symbol") symbol: String?,
        @Field("status") status: String,
        @Field("from") from: Long?,
        @Field("offset") offset: Int,
        @Field("limit") limit: Int
    ): ApiResponse<GetOrderListResponse>?

    /** 杠杆交易 **/
    @FormUrlEncoded
    @POST("exchange/margin/order/create")
    suspend fun createMarginOrder(
        @Field("symbol") symbol: String,
        @Field("side") orderSide: String,// 订单方向
        @Field("type") orderType: String,// 订单类型
        @Field("amount") amount: String?,// 总买入数量
        @Field("price") price: String?,
        @Field("quantity") quantity: String?,
        @Field("user_coupon_id") userCouponId: String?,
        @Header("X-FaceChallengeDesc") faceDescResId: Int
    ): ApiResponse<ExchangeOrderBean>?

    @FormUrlEncoded
    @POST("exchange/margin/order/cancel")
    suspend fun cancelMarginOrder(
        @Field("id") id: String,
        @Field("symbol") symbol: String
    ): ApiResponse<Unit>?

    @FormUrlEncoded
    @POST("exchange/margin/order/cancel_all")
    suspend fun cancelAllMarginOrders(
        @Field("symbol") symbol: String?
    ): ApiResponse<Unit>?

    @FormUrlEncoded
    @POST("exchange/margin/order/list")
    suspend fun getMarginOrderList(
        @Field("symbol") symbol: String?,
        @Field("status") status: String,// 订单状态
        @Field("role") role: String?,// 订单角色
        @Field("from") from: Long?,
        @Field("offset") offset: Int,
        @Field("limit") limit: Int
    ): ApiResponse<GetOrderListResponse>?

    @FormUrlEncoded
    @POST("exchange/margin/order/details")
    suspend fun getMarginOrderDetails(
        @Field("id") id: String,
        @Field("symbol") symbol: String
    ): ApiResponse<ExchangeOrderDetailResponse>?

    @FormUrlEncoded
    @POST("exchange/market/currency/price")
    suspend fun queryCurrencyPrice(@Field("quote_currency") quoteCurrency: String): ApiResponse<CurrencyPriceResponse>?
}
