/*
 * Holds the trade type and crypto currency, optional currency, provider, tag and amount filters,
 * and paging that defaults to limit 20 from offset 0.
 */
package com.jalnevik.coincola.model.network.retrofit.request

data class GiftCardListRequest(
    val trade_type: String,
    val crypto_currency: String,
    val currencies: Array<String>?,
    val payment_providers: Array<String>?,
    val tags: Array<String>?,
    val limit: Int = 20,
    val offset: Int = 0,
    val amount:String?
)
