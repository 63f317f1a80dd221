/*
 * Declares the Retrofit service behind the app's backend calls: OTC ads and trades, margin borrow
 * and repay, exchange and OTC wallets (deposits, withdrawals, fees, limits, saved addresses,
 * transfers), KYC and security status, chat and IM lookups, coupons, Google sign-in, market
 * favorites and the payment password. Each suspend method maps to one HTTP request. Most send
 * form-encoded POST bodies, and a few use GET query strings or other verbs. Replies are decoded
 * into ApiResponse, TipApiResponse or TicketIdApiResponse. Several calls also pass Int or Boolean
 * values as request headers instead of form fields.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.exchange.ExchangeCategory
import com.jalnevik.coincola.bean.exchange.SimpleTicker
import com.jalnevik.coincola.bean.kyc.KycStateResponseWrapper
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse
import com.jalnevik.coincola.bean.otc.advertise.BatchResponse
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.bean.otc.order.OrderCancelReason
import com.jalnevik.coincola.bean.pops.PopImageBean
import com.jalnevik.coincola.bean.security.SecurityVerificationBean
import com.jalnevik.coincola.bean.user.ChatUserBean
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.bean.wallet.TicketIdBean
import com.jalnevik.coincola.bean.wallet.TransferHistoryItemBean
import com.jalnevik.coincola.bean.wallet.TransferListResponse
import com.jalnevik.coincola.bean.wallet.WithdrawBean
import com.jalnevik.coincola.bean.wallet.margin.BorrowDetailBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSubAssetAvailableBean
import com.jalnevik.coincola.bean.wallet.margin.RepayDetailBean
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.TicketIdApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.TipApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.coupon.SceneCouponResponse
import com.jalnevik.coincola.model.network.retrofit.response.exchange.CryptoCurrencyIntroductionResponse
import com.jalnevik.coincola.model.network.retrofit.response.login.OauthResponse
import com.jalnevik.coincola.model.network.retrofit.response.margin.MarginWalletDetailResponse
import com.jalnevik.coincola.model.network.retrofit.response.margin.MarginWsTokenResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdDetailResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdvertiseTradeResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.MyAdvertiserResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.trade.AdOrTradeResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.trade.AdTradeListResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.trade.TradeListResponse
import com.jalnevik.coincola.model.network.retrofit.response.others.RongMessagePublishResponse
import com.jalnevik.coincola.model.network.retrofit.response.user.UserProfileResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.AssetListResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.DepositAddressesResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.LoanListResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.TransactionIncomingResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.TransactionOutgoingResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.WithdrawAddressResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.WithdrawFeeInfoResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.WithdrawFeeResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.WithdrawLimitInfo
import retrofit2.http.FieldMap
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit implements this interface at runtime from its annotations. Each suspend method resumes
 * with the decoded body. Because none returns a Response wrapper, a non-2xx status surfaces as an
 * exception instead of a value. The paths have no leading slash, so they resolve beneath the base
 * URL's own path.
 */
interface ApiService {

    // ========================================
    // region 交易(otc &币币)
    // ========================================
    //region otc
    @POST("v2/advertisement/{id}")
    suspend fun getAdvertisement(@Path("id") id: String): ApiResponse<AdDetailResponse>

    /**
     * Amount, price and quantity are Doubles, so their text comes from Retrofit's string
     * conversion rather than from the caller, unlike the String quantities of the wallet calls. A
     * null message or userCouponId leaves that field out of the form. The path must stay equal to
     * CREATE_TRADE_API in the companion object, which repeats it as a plain string.
     */
    @FormUrlEncoded
    @POST("v1/trade/create")
    suspend fun createTradeFromOtc(
        @Field("advertisement_id") advertisementId: String,
        @Field("amount") amount: Double,
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("price") price: Double,
        @Field("quantity") quantity: Double,
        @Field("message") message: String?,
        @Field("user_coupon_id") userCouponId: String?,
        @Header("X-FaceChallengeDesc") faceDescResId: Int
    ): ApiResponse<AdvertiseTradeBean>

    /**
     * The trade id goes in the path and the password in the form. The last three arguments become
     * request headers, so autoSend is sent as the text "true" or "false" and an Int such as 0 as
     * "0". confirmTradeFromBio is the variant that sends identifier and sign instead of the
     * password.
     */
    @FormUrlEncoded
    @POST("v2/trade/{id}/confirm")
    suspend fun confirmTrade(
        @Path("id") id: String,
        @Field("password") password: String,
        @Header("X-CodeInputDesc") codeDescResId: Int,
        @Header("X-CodeSendAuto") autoSend: Boolean,
        @Header("X-FaceChallengeDesc") faceDesResId: Int
    ): ApiResponse<AdvertiseTradeResponse>

    /**
     * Annotation order does not matter to Retrofit. The form body holds only reason, written as
     * Retrofit's string conversion of the OrderCancelReason value. The reply is wrapped in
     * TipApiResponse rather than ApiResponse.
     */
    @POST("v1/trade/{id}/cancel")
    @FormUrlEncoded
    suspend fun cancelTrade(
        @Path("id") id: String,
        @Field("reason") reason: OrderCancelReason
    ): TipApiResponse<AdvertiseTradeBean>
    //endregion otc
    // endregion 交易

    // ========================================
    // region ---------------------------其它接口---------------------------
    // ========================================
    @FormUrlEncoded
    @POST("v1/trade/list")
    suspend fun getAdTradeList(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int,
        @Field("stage") stage: String,
        @Field("type") type: String,
        @Field("from") from: String? = null,
        @Field("to") to: String? = null,
        @Field("min_amount") minAmount: String? = null,
        @Field("max_amount") maxAmount: String? = null,
        @Field("min_quantity") minQuantity: String? = null,
        @Field("max_quantity") maxQuantity: String? = null,
        @Header("NotGoLogin") notGoLogin: Boolean = true
    ): ApiResponse<AdTradeListResponse>

    /**
     * A POST with no form fields, so the id travels only in the path, where Retrofit URL-encodes
     * it. Unlike v1/trade/create or v2/trade/{id}/confirm, the path has no version prefix.
     */
    @POST("trade/{id}")
    suspend fun getOrderDetailByOrderId(
        @Path("id") tradeId: String
    ): ApiResponse<AdvertiseTradeBean>

    /**
     * Uses the same trade path shape and AdvertiseTradeBean reply as getOrderDetailByOrderId and
     * paidTrade, with no body.
     */
    @POST("trade/{id}/restart")
    suspend fun restartTrade(@Path("id") id: String): ApiResponse<AdvertiseTradeBean>

    /**
     * Being a GET, both values go in the query string as lang=...&popup_type=.... Neither
     * parameter is nullable, so Retrofit adds both to every request.
     */
    @GET("w/wrapper/get_popup_config")
    suspend fun getAssignPopsConfig(
        @Query("lang") language: String,
        @Query("popup_type") popupBusinessType: String
    ): ApiResponse<List<PopImageBean>>

    // region --------------------------认证相关api--------------------------------
    @POST("ticket/id")
    suspend fun getTicketId(): ApiResponse<TicketIdBean>

    /**
     * Takes no arguments. The reply is a list of SecurityVerificationBean that may hold any number
     * of entries, including none.
     */
    @POST("validation/switch/status")
    suspend fun getUserSecurityStatus(): ApiResponse<List<SecurityVerificationBean>>
    // endregion --------------------------认证相关api--------------------------------

    // region --------------------------用户信息相关api--------------------------------
    @POST("v1/user/profile")
    suspend fun getProfile(): ApiResponse<UserProfileResponse>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("kyc/review_task/query")
    suspend fun getKycTaskState(): ApiResponse<KycTaskStateResponse>

    /**
     * Sends only the new password and its type in the form. The Int resource id rides separately
     * in the X-CodeInputDesc header.
     */
    @FormUrlEncoded
    @POST("forget/password/final")
    suspend fun passwordReset(
        @Field("new_password") newPassword: String,
        @Field("password_type") passwordType: String,
        @Header("X-CodeInputDesc") descResId: Int
    ): ApiResponse<Unit>


    /**
     * Follows the same header-only POST pattern as getKycTaskState, under the v1 prefix, decoding
     * into KycStateResponseWrapper.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("v1/kyc/status")
    suspend fun getKycStateV1(): ApiResponse<KycStateResponseWrapper>
    // endregion --------------------------用户信息相关api--------------------------------

    // endregion ------------------------------其它接口--------------------------------

    // ========================================
    // region ---------------------------钱包相关接口---------------------------
    // ========================================
    //region 账户划转
    @FormUrlEncoded
    @POST("account/asset/transfer")
    suspend fun walletAssetTransfer(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("quantity") quantity: String,
        @Field("type") type: String,
        @Field("from_symbol") fromSymbol: String?,
        @Field("to_symbol") toSymbol: String?,
    ): ApiResponse<Unit>
    //endregion 账户划转

    // region margin
    @FormUrlEncoded
    @POST("exchange/margin/crypto_currency/repay")
    suspend fun marginRepayment(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("symbol") symbol: String,
        @Field("quantity") quantity: String,
        @Field("borrow_id") borrowId: String?
    ): ApiResponse<Unit>


    /**
     * All four fields are non-null, unlike marginRepayment, where a null borrow_id is left out of
     * the form. quantity is a String, so the caller fixes its formatting: "0.5" is sent exactly as
     * given.
     */
    @FormUrlEncoded
    @POST("exchange/margin/crypto_currency/borrow")
    suspend fun marginBorrow(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("symbol") symbol: String,
        @Field("quantity") quantity: String,
        @Field("client_order_id") clientOrderId: String
    ): ApiResponse<Unit>


    /**
     * Both crypto_currency and symbol are required, the same pair that getMarginBorrowDetail
     * takes.
     */
    @FormUrlEncoded
    @POST("exchange/margin/account/available")
    suspend fun getMarginAssetAvailable(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("symbol") symbol: String
    ): ApiResponse<MarginSubAssetAvailableBean>


    /**
     * Uses the same two required fields as getMarginAssetAvailable and marginBorrow, answering
     * with a BorrowDetailBean.
     */
    @FormUrlEncoded
    @POST("exchange/margin/borrow/detail")
    suspend fun getMarginBorrowDetail(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("symbol") symbol: String
    ): ApiResponse<BorrowDetailBean>


    /**
     * A null borrowId omits the borrow_id field, just as in marginRepayment, so the two calls
     * share this optional field.
     */
    @FormUrlEncoded
    @POST("exchange/margin/repay/detail")
    suspend fun getMarginRepayDetail(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("symbol") symbol: String,
        @Field("borrow_id") borrowId: String?
    ): ApiResponse<RepayDetailBean>


    /**
     * A GET with no parameters. The reply type is MarginWsTokenResponse even though the path has
     * no margin segment.
     */
    @GET("ws/token")
    suspend fun getWebSocketToken(): ApiResponse<MarginWsTokenResponse>


    /**
     * Paged by limit and offset: with limit 20 and offset 40, the request skips 40 rows and asks
     * for up to 20 more. status is required.
     */
    @FormUrlEncoded
    @POST("exchange/margin/loan/list")
    suspend fun getLoanList(
        @Field("status") status: String,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): ApiResponse<LoanListResponse>

    /**
     * symbol may be null and is then omitted. from and to are Long values written as decimal text,
     * and type has no default.
     */
    @FormUrlEncoded
    @POST("exchange/margin/asset/list")
    suspend fun getMarginAssetDetailList(
        @Field("symbol") symbol: String?,
        @Field("from") from: Long,
        @Field("to") to: Long,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int,
        @Field("type") type: String
    ): ApiResponse<MarginWalletDetailResponse>
    // endregion margin

    // region exchange -------------------------------------
    @FormUrlEncoded
    @POST("exchange/bio-auth/wallet/withdraw")
    suspend fun withdrawByExchangeFromBio(
        @Field("address") address: String?,
        @Field("token_type") tokenType: String?,
        @Field("address_tag") tag: String?,
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("quantity") quantity: String,
        @Field("message") remark: String,
        @Field("ticket_id") ticketId: String,
        @Field("identifier") identifier: String,
        @Field("sign") signData: String
    ): TicketIdApiResponse<WithdrawBean>


    /**
     * Unlike withdrawByExchangeFromBio, which names its currency field crypto_currency, this call
     * sends it as currency. address may be null here, but not in withdrawByOtc. The password and
     * ticket_id go in the form, and three headers carry the code and face-check settings.
     */
    @FormUrlEncoded
    @POST("v1/exchange/wallet/withdraw")
    suspend fun withdrawByExchange(
        @Field("address") address: String?,
        @Field("token_type") tokenType: String?,
        @Field("address_tag") tag: String?,
        @Field("currency") cryptoCurrency: String,
        @Field("quantity") quantity: String,
        @Field("message") remark: String,
        @Field("password") password: String,
        @Field("ticket_id") ticketId: String,
        @Header("X-CodeInputDesc") descResId: Int,
        @Header("X-CodeSendAuto") autoSend: Boolean,
        @Header("X-FaceChallengeDesc") faceDescResId: Int
    ): TicketIdApiResponse<WithdrawBean>


    /**
     * A null tokenType is dropped from the form, so the request then holds currency alone. The
     * reply comes in TipApiResponse.
     */
    @FormUrlEncoded
    @POST("exchange/wallet/deposit_addresses")
    suspend fun getExchangeDepositAddress(
        @Field("currency") currency: String,
        @Field("token_type") tokenType: String?
    ): TipApiResponse<DepositAddressesResponse>


    /**
     * Has the same field set and TradeListResponse reply as getOtcAssetDetailList; only the path
     * differs.
     */
    @FormUrlEncoded
    @POST("v1/exchange/account/asset/list")
    suspend fun getExchangeAssetDetailList(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("from") from: Long,
        @Field("to") to: Long,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int,
        @Field("type") type: String
    ): ApiResponse<TradeListResponse>

    /**
     * Sends the currency under the field name currency, whereas getOtcIncomingTransaction uses
     * crypto_currency for the same Kotlin parameter.
     */
    @FormUrlEncoded
    @POST("exchange/transaction/incoming")
    suspend fun getExchangeIncomingTransaction(
        @Field("currency") cryptoCurrency: String,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): ApiResponse<TransactionIncomingResponse>

    /**
     * Mirrors getExchangeIncomingTransaction for outgoing transactions, with the same field names
     * and limit/offset paging.
     */
    @FormUrlEncoded
    @POST("exchange/transaction/outgoing")
    suspend fun getExchangeOutgoingTransaction(
        @Field("currency") cryptoCurrency: String,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): ApiResponse<TransactionOutgoingResponse>


    /**
     * Same fields and List<WithdrawLimitInfo> reply as getOtcWithdrawLimitInfo, under the exchange
     * path.
     */
    @FormUrlEncoded
    @POST("exchange/wallet/withdraw/limit/info")
    suspend fun getExchangeWithdrawLimitInfo(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("token_type") tokenType: String?
    ): ApiResponse<List<WithdrawLimitInfo>>


    /**
     * address is non-null, so the fee is asked for a concrete destination. getWithdrawFeeInfo
     * instead asks by currency and token type alone.
     */
    @FormUrlEncoded
    @POST("exchange/wallet/withdraw/fee")
    suspend fun getWithdrawFeeByExchange(
        @Field("address") address: String,
        @Field("token_type") tokenType: String?,
        @Field("address_tag") tag: String?,
        @Field("currency") currency: String
    ): ApiResponse<WithdrawFeeResponse>
    // endregion exchange -------------------------------------

    //region otc

    @GET("w/coin-details/{cryptoCurrency}")
    suspend fun getCryptoCurrencyIntroduction(
        @Path("cryptoCurrency") cryptoCurrency: String,
    ): ApiResponse<CryptoCurrencyIntroductionResponse>

    /**
     * from is required, while to may be null and is then omitted. transfer_type, crypto_currency
     * and transfer_status likewise vanish from the form when null, but account_type, limit and
     * offset are sent every time.
     */
    @FormUrlEncoded
    @POST("transfer/list")
    suspend fun getTransferList(
        @Field("account_type") accountType: String,
        @Field("transfer_type") transferType: String?,
        @Field("crypto_currency") cryptoCurrency: String?,
        @Field("transfer_status") transferStatus: String?,
        @Field("from") from: Long,
        @Field("to") to: Long?,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): ApiResponse<TransferListResponse>


    /**
     * One transfer is identified by account_type, crypto_currency and transfer_id together.
     * token_type is optional and left out when null.
     */
    @FormUrlEncoded
    @POST("transfer/detail")
    suspend fun getTransferDetail(
        @Field("account_type") accountType: String,
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("transfer_id") transferId: String,
        @Field("token_type") tokenType: String?,
    ): ApiResponse<TransferHistoryItemBean>


    @FormUrlEncoded
    @POST("v1/real_name/confirm")
    suspend fun confirmRealName(
        @Field("trade_id") tradeId: String,
        @Field("real_name") realName: String,
        @Field("same") isSame: Boolean
    ): ApiResponse<Unit>


    /**
     * Shares trade_id and real_name with confirmRealName but sends no same flag.
     */
    @FormUrlEncoded
    @POST("v1/real_name/collect")
    suspend fun collectRealName(
        @Field("trade_id") tradeId: String,
        @Field("real_name") realName: String
    ): ApiResponse<Unit>

    /**
     * Like getExchangeDepositAddress, it returns TipApiResponse, but it adds limit/offset paging
     * and names the currency field crypto_currency.
     */
    @FormUrlEncoded
    @POST("v1/wallet/deposit_addresses")
    suspend fun getDepositAddresses(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("token_type") tokenType: String?,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): TipApiResponse<DepositAddressesResponse>


    /**
     * Paged by limit and offset like getDepositAddresses, but it takes no token_type.
     */
    @FormUrlEncoded
    @POST("v1/wallet/withdraw_addresses")
    suspend fun getCommonlyUsedWithdrawAddressList(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): ApiResponse<WithdrawAddressResponse>

    @FormUrlEncoded
    @POST("rongcloud/message/private/publish")
    suspend fun publishRongPrivateMessage(@FieldMap map: Map<String, String>): ApiResponse<RongMessagePublishResponse>

    @FormUrlEncoded
    @POST("rongcloud/message/group/publish")
    suspend fun publishRongGroupMessage(@FieldMap map: Map<String, String>): ApiResponse<RongMessagePublishResponse>

    /**
     * The IM token the user connects to the IM service with: {token, user_id}.
     */
    @FormUrlEncoded
    @POST("im/user/token")
    suspend fun getImToken(@Field("user_id") userId: String): ApiResponse<Map<String, String>>

    /**
     * What a chat is about: the ad of an ad chat or the trade of an order chat.
     */
    @FormUrlEncoded
    @POST("v1/chat/detail")
    suspend fun getAdOrTrade(@Field("chat_key") chatKey: String?, @Field("id") id: String): ApiResponse<AdOrTradeResponse>

    /**
     * Looks a user up by im_id, the value that getImId returns under its im_id key.
     */
    @FormUrlEncoded
    @POST("v1/chat/user")
    suspend fun getChatUser(@Field("im_id") imId: String): ApiResponse<ChatUserBean>

    /**
     * A user's IM id: {im_id}.
     */
    @FormUrlEncoded
    @POST("v1/chat/im_id")
    suspend fun getImId(@Field("user_id") userId: String): ApiResponse<Map<String, String>>

    /**
     * The chat of an ad with the signed-in user: {chat_id}.
     */
    @FormUrlEncoded
    @POST("v1/chat/ad")
    suspend fun getAdChatId(@Field("advertisement_id") adId: String): ApiResponse<Map<String, String>>

    /**
     * Whether the other side's real name matches the name on the payment.
     */
    @FormUrlEncoded
    @POST("v1/real_name/match")
    suspend fun matchRealName(@Field("user_id") userId: String, @Field("matched") matched: Boolean): ApiResponse<Unit>


    /**
     * Asks for fee information by currency and token type only, with no address, unlike
     * getWithdrawFeeByOtc and getWithdrawFeeByExchange.
     */
    @FormUrlEncoded
    @POST("v1/wallet/withdraw/fee")
    suspend fun getWithdrawFeeInfo(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("token_type") tokenType: String?
    ): ApiResponse<WithdrawFeeInfoResponse>


    /**
     * Same fields and WithdrawFeeResponse as getWithdrawFeeByExchange, under the otc path, and the
     * address is required.
     */
    @FormUrlEncoded
    @POST("otc/wallet/withdraw/fee")
    suspend fun getWithdrawFeeByOtc(
        @Field("address") address: String,
        @Field("token_type") tokenType: String?,
        @Field("address_tag") tag: String?,
        @Field("currency") currency: String
    ): ApiResponse<WithdrawFeeResponse>


    /**
     * OTC counterpart of withdrawByExchange. Here address is non-null, the currency field is
     * crypto_currency, and the same three headers follow the form fields.
     */
    @FormUrlEncoded
    @POST("v3/wallet/withdraw")
    suspend fun withdrawByOtc(
        @Field("address") address: String,
        @Field("token_type") tokenType: String?,
        @Field("address_tag") tag: String?,
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("quantity") quantity: String,
        @Field("message") remark: String,
        @Field("password") password: String,
        @Field("ticket_id") ticketId: String,
        @Header("X-CodeInputDesc") desResId: Int,
        @Header("X-CodeSendAuto") autoSend: Boolean,
        @Header("X-FaceChallengeDesc") faceDescResId: Int
    ): TicketIdApiResponse<WithdrawBean>

    /**
     * Carries identifier and sign in place of the password and the code and face headers, but
     * ticket_id is still required.
     */
    @FormUrlEncoded
    @POST("bio-auth/wallet/withdraw")
    suspend fun withdrawByOtcFromBio(
        @Field("address") address: String,
        @Field("token_type") tokenType: String?,
        @Field("address_tag") tag: String?,
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("quantity") quantity: String,
        @Field("message") remark: String,

        // 指纹验证认证信息
        @Field("ticket_id") ticketId: String,
        @Field("identifier") identifier: String,
        @Field("sign") signData: String
    ): TicketIdApiResponse<WithdrawBean>

    /**
     * Same fields and reply type as getExchangeWithdrawLimitInfo, without the exchange path
     * segment.
     */
    @FormUrlEncoded
    @POST("wallet/withdraw/limit/info")
    suspend fun getOtcWithdrawLimitInfo(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("token_type") tokenType: String?
    ): ApiResponse<List<WithdrawLimitInfo>>


    /**
     * The entry is matched by address, token_type, address_tag and crypto_currency. A null
     * token_type or tag is omitted from the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("v2/withdraw_address/delete")
    suspend fun deleteCommonlyUsedWithdrawAddress(
        @Field("address") address: String,
        @Field("token_type") tokenType: String?,
        @Field("address_tag") tag: String?,
        @Field("crypto_currency") cryptoCurrency: String
    ): ApiResponse<Unit>

    /**
     * The Kotlin parameter addresses fills the single address field. payment_password is required
     * here, while addCommonlyUsedWithdrawAddressFromBio sends identifier and sign instead and has
     * no header.
     */
    @FormUrlEncoded
    @POST("v2/withdraw_address/create")
    suspend fun addCommonlyUsedWithdrawAddress(
        @Field("address") addresses: String,
        @Field("token_type") tokenType: String?,
        @Field("address_tag") tag: String?,
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("remark") remark: String?,
        @Field("payment_password") paymentPassword: String,
        @Header("X-CodeInputDesc") descResId: Int
    ): ApiResponse<Unit>

    // 通过指纹验证添加常用提现地址
    @FormUrlEncoded
    @POST("bio-auth/wallet/withdraw-address")
    suspend fun addCommonlyUsedWithdrawAddressFromBio(
        @Field("address") address: String,
        @Field("token_type") tokenType: String?,
        @Field("address_tag") tag: String?,
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("remark") remark: String?,

        // 指纹验证认证信息
        @Field("identifier") identifier: String,
        @Field("sign") sign: String
    ): ApiResponse<Unit>

    /**
     * Uses crypto_currency and limit/offset paging, the same fields as getOtcOutgoingTransaction;
     * only the direction in the path differs.
     */
    @FormUrlEncoded
    @POST("v1/transaction/incoming")
    suspend fun getOtcIncomingTransaction(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): ApiResponse<TransactionIncomingResponse>

    /**
     * Sends the same fields as getOtcIncomingTransaction. The exchange variant names the currency
     * field currency instead.
     */
    @FormUrlEncoded
    @POST("v1/transaction/outgoing")
    suspend fun getOtcOutgoingTransaction(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): ApiResponse<TransactionOutgoingResponse>


    /**
     * Same fields and reply as getExchangeAssetDetailList. from and to are Long values sent as
     * decimal text.
     */
    @FormUrlEncoded
    @POST("v2/transaction/list")
    suspend fun getOtcAssetDetailList(
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("from") from: Long,
        @Field("to") to: Long,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int,
        @Field("type") type: String
    ): ApiResponse<TradeListResponse>

    /**
     * A header-only POST like getKycTaskState. The reply is the generic AssetListResponse typed
     * with AssetItemBean.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("otc/account/list")
    suspend fun getOtcAssetList(): ApiResponse<AssetListResponse<AssetItemBean>>


    /**
     * Sends the id under the field id, whereas cancelExchangeOutgoingTransaction sends it as
     * transfer_id and the currency as currency.
     */
    @FormUrlEncoded
    @POST("v1/transaction/outgoing/cancel")
    suspend fun cancelOtcOutgoingTransaction(
        @Field("id") id: String,
        @Field("crypto_currency") cryptoCurrency: String,
        @Field("token_type") tokenType: String?
    ): ApiResponse<Unit>

    // 用户确认购买时通过指纹验证
    @FormUrlEncoded
    @POST
    suspend fun confirmTradeFromBio(
        @Field("id") id: String,
        @Field("identifier") identifier: String,
        @Field("sign") sign: String,
        @Url confirmPath: String = CONFIRM_TRADE_PATH
    ): ApiResponse<AdvertiseTradeResponse>


    /**
     * Each nullable filter is omitted when null, while status, limit and offset are always sent.
     * The Kotlin name adPaymentType fills the advertisement_region field.
     */
    @FormUrlEncoded
    @POST("v2/advertisement/my_list")
    suspend fun getMyAdvertisementList(
        @Field("crypto_currency") cryptoCurrency: String?,
        @Field("status") status: String,
        @Field("currency") currency: String?,
        @Field("advertisement_region") adPaymentType: String?,
        @Field("type") type: String?,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int
    ): ApiResponse<MyAdvertiserResponse>


    /**
     * Mixes a path segment with form fields: userId is URL-encoded into the path, and the other
     * four go in the body.
     */
    @FormUrlEncoded
    @POST("v2/user/{user_id}/advertisements")
    suspend fun getUserAdvertisements(
        @Path("user_id") userId: String,
        @Field("limit") limit: Int,
        @Field("offset") offset: Int,
        @Field("status") status: String,
        @Field("type") type: String
    ): ApiResponse<MyAdvertiserResponse>


    @FormUrlEncoded
    @POST("advertisement/republish/batch")
    suspend fun batchRepublish(@Field("ad_ids[]") id: List<String>): ApiResponse<BatchResponse>


    /**
     * Uses the same repeated ad_ids[] encoding and BatchResponse reply as batchRepublish.
     */
    @FormUrlEncoded
    @POST("advertisement/unpublish/batch")
    suspend fun batchUnpublish(@Field("ad_ids[]") ids: List<String>): ApiResponse<BatchResponse>


    /**
     * Every field is optional and dropped when null. initOtcSceneCoupon posts to the same path
     * with only ad_id, which matches calling this with the other three set to null.
     */
    @FormUrlEncoded
    @POST("coupon/otc")
    suspend fun queryOtcSceneCoupon(
        @Field("ad_id") adId: String?,
        @Field("trade_quantity") tradeQuantity: String?,
        @Field("trade_amount") tradeAmount: String?,
        @Field("trade_id") tradeId: String?
    ): ApiResponse<SceneCouponResponse>

    /**
     * The coupons a trade on the ad may use, before its amount is known.
     */
    @FormUrlEncoded
    @POST("coupon/otc")
    suspend fun initOtcSceneCoupon(@Field("ad_id") adId: String): ApiResponse<SceneCouponResponse>

    /**
     * A null ref is omitted, so the form then carries id_token alone.
     */
    @FormUrlEncoded
    @POST("oauth/google")
    suspend fun oauthGoogle(@Field("id_token") idToken: String, @Field("ref") ref: String?): ApiResponse<OauthResponse>


    /**
     * Sends the same id_token field as oauthGoogle, but the reply carries no OauthResponse, only
     * the ApiResponse wrapper.
     */
    @FormUrlEncoded
    @POST("oauth/connect/google")
    suspend fun linkAccount(@Field("id_token") idToken: String): ApiResponse<Unit>

    /**
     * trust is written as true or false and feedback exactly as given. The updated trade comes
     * back as AdvertiseTradeBean.
     */
    @FormUrlEncoded
    @POST("trade/{id}/leave_feedback")
    suspend fun leaveFeedbackToTrade(
        @Path("id") id: String,
        @Field("trust") trust: Boolean,
        @Field("feedback") feedback: String
    ): ApiResponse<AdvertiseTradeBean>

    /**
     * Sends no body, so the trade id in the path is the only input.
     */
    @POST("trade/{id}/paid")
    suspend fun paidTrade(@Path("id") id: String): ApiResponse<AdvertiseTradeBean>

    // ========================================
    // region ---------------------------CMS行情相关接口---------------------------
    // ========================================
    @GET("exchange/market/favorites")
    suspend fun getFavorites():ApiResponse<List<SimpleTicker>>

    /**
     * A GET with no parameters, returning tickers in the same SimpleTicker form as getFavorites.
     */
    @GET("exchange/market/favorites/recommend")
    suspend fun getRecommendFavorites():ApiResponse<List<SimpleTicker>>

    /**
     * A GET with no parameters, decoding a list of ExchangeCategory.
     */
    @GET("exchange/market/category")
    suspend fun getHomeExchangeCategory():ApiResponse<List<ExchangeCategory>>

    @FormUrlEncoded
    @HTTP(method = "PUT",path = "exchange/market/favorites", hasBody = true)
    suspend fun addFavorites(@Field("symbols[]") symbols:List<String>):ApiResponse<Unit>

    /**
     * Adds a single symbol with a POST on the singular path, whereas addFavorites uses a PUT on
     * the plural path with a list.
     */
    @FormUrlEncoded
    @POST("exchange/market/favorite")
    suspend fun addFavorite(@Field("symbol")symbol:String):ApiResponse<Unit>

    @FormUrlEncoded
    @HTTP(method = "DELETE",path = "exchange/market/favorite", hasBody = true)
    suspend fun deleteFavorite(@Field("symbol")symbol: String):ApiResponse<Unit>

    //endregion

    @POST("advertisement/{id}/republish")
    suspend fun republishAdvertise(
        @Path("id") id: String,
        @Header("X-FaceChallengeDesc") faceDescResId: Int
    ): ApiResponse<Unit>

    /**
     * Sends no body, so the ad id in the path is the only input, as for unpublishAdvertise.
     */
    @POST("advertisement/{id}/delete")
    suspend fun deleteAdvertise(@Path("id") id: String): ApiResponse<Unit>


    /**
     * Same body-less shape as deleteAdvertise, with the id URL-encoded into the path.
     */
    @POST("advertisement/{id}/unpublish")
    suspend fun unpublishAdvertise(@Path("id") id: String): ApiResponse<Unit>


    /**
     * Names its fields transfer_id and currency, unlike cancelOtcOutgoingTransaction, which uses
     * id and crypto_currency.
     */
    @FormUrlEncoded
    @POST("exchange/transaction/outgoing/cancel")
    suspend fun cancelExchangeOutgoingTransaction(
        @Field("transfer_id") id: String,
        @Field("currency") cryptoCurrency: String,
        @Field("token_type") tokenType: String?
    ): ApiResponse<Unit>

    /**
     * The single password argument is sent under the field name old_password.
     */
    @FormUrlEncoded
    @POST("payment_password/verify")
    suspend fun verifyPaymentPassword(
        @Field("old_password") password: String
    ): ApiResponse<Unit>

    /**
     * Both values are sent as given, and nothing in this call compares them.
     */
    @FormUrlEncoded
    @POST("payment_password/set")
    suspend fun setPaymentPassword(
        @Field("password") password: String,
        @Field("confirm_password") confirmPassword: String
    ): ApiResponse<Unit>


    companion object {

        // otc 下单 api
        const val CREATE_TRADE_API = "v1/trade/create"

        // 确认购买时指纹验证的接口路径
        private const val CONFIRM_TRADE_PATH = "bio-auth/trade/confirm"
    }
}
