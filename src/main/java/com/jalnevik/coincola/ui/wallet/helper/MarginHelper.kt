/*
 * Fills the margin header binding handed to bind, and update does nothing until bind has run. Each
 * side reads as "available coin (borrowed)".
 */
package com.jalnevik.coincola.ui.wallet.helper

import com.jalnevik.coincola.bean.wallet.margin.MarginSubAssetBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.databinding.WalletOperatorMarginHeaderBinding

/**
 * The wallet operator screen's header for a margin pair: each side's available and borrowed quantities.
 */
class MarginHelper {

    private var binding: WalletOperatorMarginHeaderBinding? = null

    fun bind(binding: WalletOperatorMarginHeaderBinding) {
        this.binding = binding
    }

    fun update(asset: MarginSymbolAssetBean) {
        val binding = binding ?: return
        // Every underscore is replaced, e.g. "BTC_USDT" shows as "BTC/USDT".
        binding.tvSymbol.text = asset.symbol.replace('_', '/')
        binding.tvBase.text = side(asset.base)
        binding.tvQuote.text = side(asset.quote)
    }

    /**
     * A missing side shows "--". Within a side, a null available shows "--" and a null borrowed
     * shows "0", e.g. "1.5 BTC (0)".
     */
    private fun side(side: MarginSubAssetBean?): String =
        side?.let { "${it.available ?: "--"} ${it.cryptoCurrency} (${it.borrowed ?: "0"})" } ?: "--"
}
