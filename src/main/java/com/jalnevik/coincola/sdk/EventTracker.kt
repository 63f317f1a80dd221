package com.jalnevik.coincola.sdk

import android.app.Application
import android.os.SystemClock
import com.jalnevik.coincola.R
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONObject

/**
 * The app's analytics events, sent through Sensors Analytics. Events are kept and sent to the
 * server URL of the sensors_server_url setting; with none set they stay on the device.
 */
object EventTracker {

    @JvmStatic
    fun init(app: Application) {
        val options = SAConfigOptions(app.getString(R.string.sensors_server_url))
            .setAutoTrackEventType(
                SensorsAnalyticsAutoTrackEventType.APP_START or SensorsAnalyticsAutoTrackEventType.APP_END
            )
        SensorsDataAPI.startWithConfigOptions(app, options)
    }

    @JvmStatic
    fun track(event: String) {
        SensorsDataAPI.sharedInstance().track(event)
    }

    @JvmStatic
    fun track(event: String, props: JSONObject?) {
        SensorsDataAPI.sharedInstance().track(event, props)
    }

    /**
     * An NFT's share card was saved to the gallery.
     */
    @JvmStatic
    fun trackNftImageSaved(tokenId: String?, collectionId: String?) {
        track("nft_image_saved", JSONObject().put("token_id", tokenId).put("collection_id", collectionId))
    }

    /**
     * An event with one value, e.g. track("poster", "redpacket").
     */
    @JvmStatic
    fun track(event: String, value: String?) {
        track(event, JSONObject().put("value", value))
    }

    @JvmStatic
    fun trackEvent(event: String) = track(event)

    /**
     * A step of publishing an ad of a payment type (GENERAL, GIFT_CARD), with its result code (0
     * when the step passed).
     */
    @JvmStatic
    fun trackStep(adType: String, step: String, code: Int) {
        track(step, JSONObject().put("ad_type", adType).put("code", code))
    }

    /**
     * An input field the user filled, with the screen's properties.
     */
    @JvmStatic
    fun trackInput(inputId: String, props: JSONObject) {
        track("input", props.put("input_id", inputId))
    }

    /**
     * Sends the events queued so far.
     */
    @JvmStatic
    fun flush() {
        SensorsDataAPI.sharedInstance().flush()
    }

    /**
     * A KYC step's outcome, for the document of a country: success, or the failure's code and message.
     */
    @JvmStatic
    fun track(event: String, countryCode: String?, certType: String?, success: Boolean, code: String?, message: String?) {
        track(event, JSONObject().put("country_code", countryCode).put("cert_type", certType)
            .put("is_success", success).put("fail_code", code).put("fail_reason", message))
    }

    /**
     * A registration refused, by its type (EMAIL, MOBILE) and error code.
     */
    @JvmStatic
    fun trackRegisterError(registerType: String?, code: Int) {
        track("register_error", JSONObject().put("register_type", registerType).put("code", code))
    }

    /**
     * Starts timing an event; Sensors adds the time since to the event when it is tracked.
     */
    @JvmStatic
    fun trackTimerStart(event: String) {
        SensorsDataAPI.sharedInstance().trackTimerStart(event)
    }

    private var pageStart = 0L

    @JvmStatic
    fun trackPageStart() {
        pageStart = SystemClock.elapsedRealtime()
    }

    /**
     * The page's view, with the time since trackPageStart.
     */
    @JvmStatic
    fun trackPageEnd(page: String) {
        track("page_view", JSONObject().put("page", page).put("duration_ms", SystemClock.elapsedRealtime() - pageStart))
    }

    /**
     * A page shown (its view, without a duration).
     */
    @JvmStatic
    fun trackPageView(page: String) {
        track("page_view", JSONObject().put("page", page))
    }

    /**
     * The result code of the last operation (0 for success).
     */
    @JvmStatic
    fun trackResult(code: Int) {
        track("result", JSONObject().put("code", code))
    }

    @JvmStatic
    fun trackPopupShow(eventName: String?, position: String?) = trackPopup("popup_show", eventName, position)

    @JvmStatic
    fun trackPopupClick(eventName: String?, position: String?) = trackPopup("popup_click", eventName, position)

    @JvmStatic
    fun trackPopupClose(eventName: String?, position: String?) = trackPopup("popup_close", eventName, position)

    private fun trackPopup(event: String, eventName: String?, position: String?) {
        track(event, JSONObject().put("event_name", eventName).put("position", position))
    }

    /**
     * Where the user came to a screen from (a payment_password_* source ...).
     */
    @JvmStatic
    fun trackFrom(from: String?) {
        track("page_from", JSONObject().put("from", from))
    }

    /**
     * A fiat currency picked on the currency screen opened from a screen (from), out of its
     * popular, full or search list (kind: popular_currency, all_currency, search_currency).
     */
    @JvmStatic
    fun trackCurrencySelect(from: String, kind: String, code: String) {
        track("currency_select", JSONObject().put("select_from", from).put("select_type", kind).put("currency", code))
    }

    /**
     * A payment method picked on a payment screen, as for trackCurrencySelect (kind:
     * popular_payment, all_payment, search_payment).
     */
    @JvmStatic
    fun trackPaymentSelected(from: String, kind: String, code: String) {
        track("payment_select", JSONObject().put("select_from", from).put("select_type", kind).put("payment", code))
    }

    /**
     * Whether the splash image showed (code 0) or failed to load, with its campaign's event name.
     */
    @JvmStatic
    fun trackSplashResult(code: Int, eventName: String?) {
        track("splash_result", JSONObject().put("code", code).put("event_name", eventName))
    }

    /**
     * How the splash screen was left: skipped ("startup_pass") or its image tapped ("startup_input").
     */
    @JvmStatic
    fun trackSplashAction(eventName: String?, action: String) {
        track(action, JSONObject().put("event_name", eventName))
    }

    /**
     * The push that a link came from (its id and channel), for the channels' statistics.
     */
    @JvmStatic
    fun setPushInfo(id: String?, channel: String?) {
        track("push_open", JSONObject().put("push_id", id).put("push_channel", channel))
    }

    /**
     * Ties the device's FCM token to the analytics user, for pushes sent from the analytics side.
     */
    @JvmStatic
    fun setPushToken(token: String) {
        SensorsDataAPI.sharedInstance().profilePushId("fcm_token", token)
    }

    /**
     * The filters of an OTC ad list (fiat_trade or gift_card) after the user changed one.
     */
    @JvmStatic
    fun trackFilterEvent(
        listType: String, currency: String?, cryptoCurrency: String?, tradeType: String?, isAllQuantity: Boolean?,
        payment: String?, amount: String?, quantity: String?, country: String?, tag: String?
    ) {
        track("ad_filter", JSONObject().put("list_type", listType).put("currency", currency)
            .put("crypto_currency", cryptoCurrency).put("trade_type", tradeType).put("is_all_quantity", isAllQuantity)
            .put("payment", payment).put("amount", amount).put("quantity", quantity).put("country", country)
            .put("tag", tag))
    }

    /**
     * The order chat's steps: an ad chat opened, the first message sent, the buyer's "paid" and
     * the seller's release asked for, and an order cancelled (code 0 on success).
     */
    fun trackAdvertise(conversation: com.jalnevik.coincola.model.db.otc.Conversation, adId: String?, adType: String?) =
        track("otc_chat_open", JSONObject().put("chat_id", conversation.chatId).put("ad_id", adId).put("ad_type", adType))

    fun trackFirstMessage(conversation: com.jalnevik.coincola.model.db.otc.Conversation, isSeller: Boolean) =
        track("otc_chat_first_message", JSONObject().put("chat_id", conversation.chatId).put("is_seller", isSeller))

    fun trackPaidStart(tradeId: String, orderId: String?, cryptoCurrency: String?, adType: String?) =
        trackOrderStep("order_paid_start", tradeId, orderId, cryptoCurrency, adType)

    fun trackPayment(tradeId: String, orderId: String?, cryptoCurrency: String?, adType: String?) =
        trackOrderStep("order_confirm_start", tradeId, orderId, cryptoCurrency, adType)

    fun trackCancel(tradeId: String, orderId: String?, cryptoCurrency: String?, adType: String?) =
        trackOrderStep("order_confirm_cancel", tradeId, orderId, cryptoCurrency, adType)

    private fun trackOrderStep(event: String, tradeId: String, orderId: String?, cryptoCurrency: String?, adType: String?) =
        track(event, JSONObject().put("trade_id", tradeId).put("order_id", orderId).put("crypto_currency", cryptoCurrency).put("ad_type", adType))

    fun trackCancelTrade(code: Int, source: String, adType: String?) =
        track("order_cancel", JSONObject().put("code", code).put("source", source).put("ad_type", adType))
}
