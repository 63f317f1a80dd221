/*
 * Builds an AdvertiseDetailBean from a BaseAdvertisement, keeping the fields the two share and
 * leaving the detail-only fields null.
 */
package com.jalnevik.coincola.bean.otc.advertise

import com.jalnevik.coincola.utils.TradeTypeConverter

/**
 * A GiftCardAdvertisement is smart-cast to supply discount_rate, exact_amounts and tags, and gets
 * advertisement_type GIFT_CARD. Any other subtype gets GENERAL and null for those three fields.
 * trade_type is derived from adType through TradeTypeConverter rather than from the item.
 * country_code, status, margin, the price bounds, the payment window, message and the
 * identification flag are always null here.
 */
fun copyFromBaseAdvertisement(adItemBean: BaseAdvertisement, adType: String) = AdvertiseDetailBean(
    id = adItemBean.id,
    crypto_currency = adItemBean.crypto_currency,
    currency = adItemBean.currency,
    country_code = null,
    price = adItemBean.price,
    advertiser = adItemBean.advertiser,
    payment_providers = adItemBean.payment_providers,

    advertisement_type = if (adItemBean is GiftCardAdvertisement) "GIFT_CARD" else "GENERAL",
    trade_type = TradeTypeConverter.advertisementType2TradeType(adType),

    status = null,
    margin = null,
    discount_rate = if (adItemBean is GiftCardAdvertisement) adItemBean.discount_rate else null,
    min_amount = adItemBean.min_amount,
    max_amount = adItemBean.max_amount,
    exact_amounts = if (adItemBean is GiftCardAdvertisement) adItemBean.exact_amounts else null,
    max_price = null,
    min_price = null,
    tags = if (adItemBean is GiftCardAdvertisement) adItemBean.tags else null,
    payment_window_minutes = null,
    message = null,
    require_identification = null,
    currency_to_usd_margin_price = adItemBean.currency_to_usd_margin_price
)
