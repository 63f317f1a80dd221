package com.jalnevik.coincola.ui.ad.publish

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The band a BUY ad's max price (or a SELL ad's min price) must lie in around the market price:
 * from half of it up to the price the largest margin gives (+100%, +150% for NGN), the same range
 * the margin is held to.
 */
class MinMaxPriceCalculator {

    private var tradeType: String? = null
    private var currency: String? = null

    /** Sets the side and fiat; a null keeps the one set before. */
    fun update(tradeType: String?, currency: String?) {
        tradeType?.let { this.tradeType = it }
        currency?.let { this.currency = it }
    }

    fun minPrice(market: BigDecimal): BigDecimal = market.multiply(BigDecimal("0.5")).setScale(2, RoundingMode.UP)

    fun maxPrice(market: BigDecimal): BigDecimal {
        val factor = if (currency == "NGN") BigDecimal("2.5") else BigDecimal("2")
        return market.multiply(factor).setScale(2, RoundingMode.DOWN)
    }

    /** An empty limit is valid (the ad sets none); a limit needs the market price to lie in the band. */
    fun isValid(limit: BigDecimal?, market: BigDecimal?): Boolean {
        if (limit == null) return true
        if (market == null) return false
        return limit >= minPrice(market) && limit <= maxPrice(market)
    }

    companion object {
        fun instance(): MinMaxPriceCalculator = MinMaxPriceCalculator()
    }
}
