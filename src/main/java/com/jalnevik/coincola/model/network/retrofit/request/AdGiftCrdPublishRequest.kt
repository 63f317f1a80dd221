package com.jalnevik.coincola.model.network.retrofit.request

/**
 * Prices, amounts and the payment window are strings, and the optional ones default to null.
 * exact_amounts has no default, so callers must pass it, even as null.
 */
data class AdGiftCrdPublishRequest(
    val trade_type: String, //Trade intent
    val crypto_currency: String, //Name of crypto currency.
    val currency: String, //Name of currency (fiat or crypto)
    val max_price: String? = null, //Maximum price per one unit.
    val min_price: String? = null, //Minimum price per one unit.
    val payment_window_minutes: String? = null, //Payment window of this ad.
    val message: String, //Message to user.
    val require_identification:Boolean = false,
    val max_amount: String? = null, //Maximum amount of order.
    val min_amount: String? = null,
    val payment_provider: String,
    val tags: List<String>,
    val discount_rate: String,
    val exact_amounts:List<String>?
    )
