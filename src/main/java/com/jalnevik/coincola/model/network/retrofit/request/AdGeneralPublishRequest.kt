/*
 * Holds the fields of an advertisement publish request and flattens them into a string map for
 * form submission. Optional fields are left out when null, and the provider array is joined into
 * one string.
 */
package com.jalnevik.coincola.model.network.retrofit.request

data class AdGeneralPublishRequest(
    val trade_type: String,
    val crypto_currency: String,
    val currency: String,
    val max_price: String? = null,
    val min_price: String? = null,
    val payment_window_minutes: String? = null,
    val message: String,
    val max_amount: String,
    val min_amount: String,
    val country_code: String,
    val payment_providers: Array<String>,
    val margin: String,
    val require_identification: Boolean = false
){
    /**
     * 将对象转换为Map
     * 忽略属性为null时
     */
    fun toMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        map["trade_type"] = trade_type
        map["crypto_currency"] = crypto_currency
        map["currency"] = currency
        // The two prices and the payment window are added only when they are non-null, so the map
        // then has no such keys at all, not empty values.
        max_price?.let{map["max_price"] = it}
        min_price?.let{map["min_price"] = it}
        payment_window_minutes?.let{map["payment_window_minutes"] = it}
        // The providers are joined with commas and no trailing comma: ["a","b","c"] becomes a,b,c
        // and a single entry stays as it is. An empty array still stores an empty string under
        // payment_providers.
        var _payment_providers = ""
        for(i in payment_providers.indices){
            _payment_providers += payment_providers[i]
            if(i < payment_providers.size -1){
                _payment_providers += ","
            }
        }
        map["payment_providers"] = _payment_providers
        map["message"] = message
        map["max_amount"] = max_amount
        map["min_amount"] = min_amount
        map["country_code"] = country_code
        map["margin"] = margin
        // The boolean is stored as the text true or false.
        map["require_identification"] = require_identification.toString()
        return map
    }
}
