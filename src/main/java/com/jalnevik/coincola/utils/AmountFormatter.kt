package com.jalnevik.coincola.utils

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Fiat amounts for display: at most two decimals, no trailing zeros ("1200", "0.5", "99.99").
 */
object AmountFormatter {

    /**
     * decimalUp rounds a third decimal away from zero (a maximum shown as 10.01 for 10.001),
     * otherwise it is cut off. A null value gives "".
     */
    @JvmStatic
    fun format(value: Number?, decimalUp: Boolean): String {
        if (value == null) return ""
        val decimal = if (value is BigDecimal) value else BigDecimal(value.toString())
        return decimal.setScale(2, if (decimalUp) RoundingMode.UP else RoundingMode.DOWN)
            .stripTrailingZeros()
            .toPlainString()
    }
}
