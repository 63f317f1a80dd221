package com.jalnevik.coincola.ui.ad.viewmodel

import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.utils.CryptoUtils
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The price maths of an ad at its fixed price: every amount is in the ad's fiat. Fiat amounts have
 * 2 decimals, quantities the coin's scale, both rounded down (limits inward).
 */
open class AdPriceCalculator(protected var ad: AdvertiseDetailBean) : AmountLimitProvider {

    /** Takes the ad's new price and limits. */
    fun update(data: AdvertiseDetailBean) {
        ad = data
    }

    /** How much of the ad's fiat one unit of currency is worth. */
    protected open fun rateOf(currency: String): BigDecimal = BigDecimal.ONE

    /** The fiat shown beside currency. */
    protected open fun otherCurrency(currency: String): String = ad.currency

    private val scale: Int
        get() = CryptoUtils.getScale(ad.crypto_currency)

    override fun limitQuantity(): LimitQuantity = LimitQuantity(
        (ad.min_amount ?: BigDecimal.ZERO).divide(ad.price, scale, RoundingMode.UP),
        (ad.max_amount ?: BigDecimal.ZERO).divide(ad.price, scale, RoundingMode.DOWN),
        ad.crypto_currency
    )

    override fun quoteFromQuantity(currency: String, quantity: BigDecimal): CurrencyAmount =
        CurrencyAmount(quantity.multiply(ad.price).divide(rateOf(currency), 2, RoundingMode.DOWN), currency)

    override fun altQuoteFromQuantity(currency: String, quantity: BigDecimal): CurrencyAmount =
        quoteFromQuantity(otherCurrency(currency), quantity)

    override fun quoteFromAmount(currency: String, amount: BigDecimal): CurrencyAmount {
        val other = otherCurrency(currency)
        return CurrencyAmount(convert(amount, currency, other, RoundingMode.DOWN), other)
    }

    override fun quantityFromAmount(currency: String, amount: BigDecimal): BigDecimal =
        amount.multiply(rateOf(currency)).divide(ad.price, scale, RoundingMode.DOWN)

    override fun getAmountLimit(currency: String): AmountLimit = AmountLimit(
        convert(ad.min_amount ?: BigDecimal.ZERO, ad.currency, currency, RoundingMode.UP),
        convert(ad.max_amount ?: BigDecimal.ZERO, ad.currency, currency, RoundingMode.DOWN),
        currency
    )

    private fun convert(amount: BigDecimal, from: String, to: String, rounding: RoundingMode): BigDecimal =
        if (from == to) amount
        else amount.multiply(rateOf(from)).divide(rateOf(to), 2, rounding)
}

/**
 * An ad that also has a USD margin price (currency_to_usd_margin_price: how much of its fiat one
 * USD is worth at the ad's margin): amounts may be in its fiat or in USD at that rate.
 */
class MarginPriceStrategy(ad: AdvertiseDetailBean) : AdPriceCalculator(ad) {

    override fun rateOf(currency: String): BigDecimal =
        if (currency == ad.currency) BigDecimal.ONE else ad.currency_to_usd_margin_price ?: BigDecimal.ONE

    override fun otherCurrency(currency: String): String = if (currency == ad.currency) USD else ad.currency

    private companion object {
        const val USD = "USD"
    }
}
