package com.jalnevik.coincola.utils

import com.jalnevik.coincola.model.config.AppConfig

/**
 * Per-coin facts from the wallet config (decimal places, icon), and a format check for the
 * addresses coins are sent to.
 */
object CryptoUtils {

    /**
     * Decimal places of a coin the wallet config does not know (yet).
     */
    const val DEFAULT_SCALE = 8

    private val ETH_ADDRESS = Regex("0x[0-9a-fA-F]{40}")
    private val TRON_ADDRESS = Regex("T[1-9A-HJ-NP-Za-km-z]{33}")
    private val BTC_ADDRESS = Regex("[13][1-9A-HJ-NP-Za-km-z]{25,34}|bc1[02-9ac-hj-np-z]{11,71}")
    private val ANY_ADDRESS = Regex("[0-9A-Za-z:._-]{16,128}")

    /**
     * The format of each coin's addresses, on the chains the wallet sends it on. Coins not named
     * here only need a plausible address: 16 to 128 letters, digits and separators.
     */
    private val FORMATS = mapOf(
        "BTC" to listOf(BTC_ADDRESS),
        "ETH" to listOf(ETH_ADDRESS),
        "TRX" to listOf(TRON_ADDRESS),
        "USDT" to listOf(ETH_ADDRESS, TRON_ADDRESS),
        "USDC" to listOf(ETH_ADDRESS, TRON_ADDRESS)
    )

    @JvmStatic
    fun getScale(crypto: String?): Int =
        AppConfig.instance.remoteConfig.bean?.wallet?.coins?.get(crypto)?.precision ?: DEFAULT_SCALE

    @JvmStatic
    fun getIconUrl(crypto: String?): String = AppConfig.instance.getCurrencyConfig().getIconUrl(crypto)

    @JvmStatic
    fun checkAddress(crypto: String?, address: String?): Boolean {
        if (address.isNullOrEmpty()) return false
        val formats = FORMATS[crypto?.uppercase()] ?: listOf(ANY_ADDRESS)
        return formats.any { it.matches(address) }
    }
}
