package com.jalnevik.coincola.model.config

import java.math.BigDecimal

/**
 * The red-packet limits per fiat currency from the platform config; null when the currency has
 * none.
 */
class AdConfigProvider(private val local: LocalConfig) {

    /**
     * The least total a red packet may hold.
     */
    fun getMinAmount(fiat: String?): BigDecimal? = local.platform?.red_packet?.min_limit?.get(fiat)

    /**
     * The most a red packet may hold in total.
     */
    fun getMaxAmount(fiat: String?): BigDecimal? = local.platform?.red_packet?.max_limit?.get(fiat)

    /**
     * The most one share of a red packet may be.
     */
    fun getSingleMax(fiat: String?): BigDecimal? = local.platform?.red_packet?.single_max_limit?.get(fiat)
}
