/*
 * Gift card advertisement that passes the common fields to BaseAdvertisement and adds nullable
 * tags, discount rate and exact amount list.
 */
package com.jalnevik.coincola.bean.otc.advertise

import com.jalnevik.coincola.bean.otc.OldPaymentProvider
import java.math.BigDecimal

/**
 * Minimum and maximum amounts may be null here, and price_ngn is the only mutable field, null
 * unless a value is given.
 */
class GiftCardAdvertisement(
    id: String,
    crypto_currency: String,
    currency: String,
    price: BigDecimal,
    advertiser: AdvertiserBean?,
    payment_providers: ArrayList<OldPaymentProvider>,
    min_amount: BigDecimal?,
    max_amount: BigDecimal?,
    currency_to_usd: BigDecimal?,
    require_identification: Boolean?,
    val tags: List<String>?,
    val discount_rate: String?,
    val exact_amounts: List<Int>?,   // 礼品卡的精确面额列表
    var price_ngn: String? = null
) : BaseAdvertisement(
    id,
    crypto_currency,
    currency,
    price,
    advertiser,
    payment_providers,
    min_amount,
    max_amount,
    currency_to_usd,
    require_identification
)
