package com.jalnevik.coincola.sdk

import org.json.JSONObject

/**
 * The screens' analytics events with their properties (timings, ad actions, filters, trades and
 * logins), sent through Sensors Analytics like those of EventTracker, which sets the SDK up.
 */
object EventTracker2 {

    /**
     * An event by name, with the value it is about when there is one.
     */
    @JvmStatic
    fun track(event: String, value: String? = null) {
        EventTracker.track(event, value?.let { JSONObject().put("value", it) })
    }

    /**
     * That a view came into sight.
     */
    @JvmStatic
    fun trackExposure(event: String) {
        EventTracker.track("element_exposure", JSONObject().put("element", event))
    }

    /**
     * How long a request or load took and how it ended.
     */
    @JvmStatic
    fun trackEvent(event: String, durationMs: Long, success: Boolean, message: String? = null) {
        EventTracker.track(
            event,
            JSONObject().put("duration_ms", durationMs).put("is_success", success).put("fail_reason", message)
        )
    }

    /**
     * An action on ads (modify, delete, publish or unpublish, one or a batch).
     */
    @JvmStatic
    fun trackEvent(
        adId: String?,
        tradeType: String?,
        adType: String?,
        cryptoCurrency: String?,
        currency: String?,
        action: String,
        fromPage: String?,
        batchFlag: Boolean?
    ) {
        EventTracker.track(
            "ad_action",
            JSONObject().put("ad_id", adId).put("trade_type", tradeType).put("ad_type", adType)
                .put("crypto_currency", cryptoCurrency).put("currency", currency).put("action", action)
                .put("from_page", fromPage).put("flag", batchFlag)
        )
    }

    /**
     * The end of a sign-in through a platform: code 0 is success, else message tells why it failed.
     */
    @JvmStatic
    fun trackLogin(code: Int, platform: String, message: String? = null) {
        EventTracker.track(
            "login_result",
            JSONObject().put("code", code).put("platform", platform).put("fail_reason", message)
        )
    }

    /**
     * The filter applied to an order list.
     */
    @JvmStatic
    fun trackOrderFilter(
        kind: String,
        cryptoCurrency: String?,
        dateChanged: Boolean,
        type: String?,
        amountChanged: Boolean
    ) {
        EventTracker.track(
            "order_filter",
            JSONObject().put("list", kind).put("crypto_currency", cryptoCurrency).put("date_changed", dateChanged)
                .put("type", type).put("amount_changed", amountChanged)
        )
    }

    /**
     * The filter applied to the wallet's transfer history.
     */
    @JvmStatic
    fun trackFilter(transferType: String?, cryptoCurrency: String?, dateChanged: Boolean, status: String?) {
        EventTracker.track(
            "transfer_filter",
            JSONObject().put("transfer_type", transferType).put("crypto_currency", cryptoCurrency)
                .put("date_changed", dateChanged).put("status", status)
        )
    }

    /**
     * How marking an order paid ended: code 0 is success.
     */
    @JvmStatic
    fun trackResult(tradeId: String, orderId: String, cryptoCurrency: String, adType: String, code: Int) {
        EventTracker.track(
            "order_paid_result",
            JSONObject().put("trade_id", tradeId).put("order_id", orderId).put("crypto_currency", cryptoCurrency)
                .put("ad_type", adType).put("code", code)
        )
    }

    /**
     * A tap on the trade button of an ad, with what was entered and how the request ended.
     */
    @JvmStatic
    fun trackTradeClick(
        adId: String,
        tradeType: String,
        adType: String,
        advertiserName: String?,
        currency: String,
        cryptoCurrency: String,
        paymentType: String,
        price: String,
        quantity: String,
        amount: String,
        secondaryAmount: String?,
        optionalFlag: Boolean?,
        amountLabel: String,
        success: Boolean,
        errorCode: Int
    ) {
        EventTracker.track(
            "trade_click",
            JSONObject().put("ad_id", adId).put("trade_type", tradeType).put("ad_type", adType)
                .put("advertiser_name", advertiserName).put("currency", currency)
                .put("crypto_currency", cryptoCurrency).put("payment_type", paymentType).put("price", price)
                .put("quantity", quantity).put("amount", amount).put("secondary_amount", secondaryAmount)
                .put("optional_flag", optionalFlag).put("amount_label", amountLabel).put("is_success", success)
                .put("error_code", errorCode)
        )
    }

    /**
     * An order placed on an ad (or its failure), with what was entered.
     */
    @JvmStatic
    fun trackOrderCreate(
        tradeType: String,
        adType: String,
        advertiserName: String?,
        currency: String,
        cryptoCurrency: String,
        quantityUnit: String,
        quantity: String,
        amount: String,
        price: String?,
        secondaryAmount: String?,
        optionalFlag: Boolean?,
        amountLabel: String,
        paymentType: String,
        success: Boolean,
        errorCode: Int
    ) {
        EventTracker.track(
            "order_create",
            JSONObject().put("trade_type", tradeType).put("ad_type", adType).put("advertiser_name", advertiserName)
                .put("currency", currency).put("crypto_currency", cryptoCurrency).put("quantity_unit", quantityUnit)
                .put("quantity", quantity).put("amount", amount).put("price", price)
                .put("secondary_amount", secondaryAmount).put("optional_flag", optionalFlag)
                .put("amount_label", amountLabel).put("payment_type", paymentType).put("is_success", success)
                .put("error_code", errorCode)
        )
    }
}
