package com.jalnevik.coincola.ui.ad.viewmodel

import java.math.BigDecimal

/** A fiat amount in its currency. */
data class CurrencyAmount(val amount: BigDecimal, val currency: String)

/** The fiat amounts a trade on an ad may have, in currency. */
data class AmountLimit(val minAmount: BigDecimal, val maxAmount: BigDecimal, val currency: String)

/** The coin quantities a trade on an ad may have (its fiat limits at its price), in the coin. */
data class LimitQuantity(val minQuantity: BigDecimal, val maxQuantity: BigDecimal, val currency: String)

/**
 * The price maths of a trade on an ad: a coin quantity as a fiat amount and back, in the fiat the
 * user picked (the ad's own, or USD where the ad has a USD price), and the limits in each.
 */
interface AmountLimitProvider {
    fun limitQuantity(): LimitQuantity

    /** The quantity's value in currency. */
    fun quoteFromQuantity(currency: String, quantity: BigDecimal): CurrencyAmount

    /** The quantity's value in the fiat beside currency (the ad's own when currency is USD, else USD). */
    fun altQuoteFromQuantity(currency: String, quantity: BigDecimal): CurrencyAmount

    /** An amount in currency as the fiat beside it. */
    fun quoteFromAmount(currency: String, amount: BigDecimal): CurrencyAmount

    /** The coin quantity an amount in currency buys. */
    fun quantityFromAmount(currency: String, amount: BigDecimal): BigDecimal

    fun getAmountLimit(currency: String): AmountLimit?
}
