package com.jalnevik.coincola.utils

import java.math.BigDecimal

object DecimalUtils {

    /**
     * True for zero in any scale: 0, 0.00 and 0E-8 alike (equals would tell them apart).
     */
    @JvmStatic
    fun isZero(value: BigDecimal): Boolean = value.signum() == 0
}
