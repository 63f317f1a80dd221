/*
 * Advertisement variant that passes every shared field straight to BaseAdvertisement and adds only
 * a nullable margin string; unlike the gift card variant, its minimum and maximum amounts cannot
 * be null.
 */
package com.jalnevik.coincola.bean.otc.advertise

import com.jalnevik.coincola.bean.otc.OldPaymentProvider
import java.math.BigDecimal

class GeneralAdvertisement(
    id: String,
    crypto_currency: String,
    currency: String,
    price: BigDecimal,
    advertiser: AdvertiserBean?,
    payment_providers: ArrayList<OldPaymentProvider>,
    min_amount: BigDecimal,
    max_amount: BigDecimal,
    currency_to_usd: BigDecimal?,
    require_identification: Boolean?,
    val margin: String?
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
