package com.jalnevik.coincola.ui.exchange.view

/**
 * Told the trading pair ("BTC_USDT") the user picked from a symbol list.
 */
interface SymbolSelectListener {
    fun onSymbolSelected(symbol: String)
}

typealias OnSymbolSelectedListener = SymbolSelectListener
