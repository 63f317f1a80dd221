package com.jalnevik.coincola.utils

import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean

/**
 * Which currency moves between two margin accounts.
 */
object AssetPairResolver {

    /**
     * The currency both pairs hold, the base account's base currency before its quote: ETH_USDT
     * to BTC_USDT moves USDT, ETH_USDT to ETH_BTC moves ETH. Pairs with nothing in common fall
     * back to the base account's quote currency.
     */
    @JvmStatic
    fun resolve(base: MarginSymbolAssetBean, opposite: MarginSymbolAssetBean): String {
        val held = setOf(opposite.base.cryptoCurrency, opposite.quote.cryptoCurrency)
        return listOf(base.base.cryptoCurrency, base.quote.cryptoCurrency).firstOrNull { it in held }
            ?: base.quote.cryptoCurrency
    }
}
