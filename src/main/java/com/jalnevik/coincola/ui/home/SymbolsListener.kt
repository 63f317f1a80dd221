package com.jalnevik.coincola.ui.home

/**
 * A page of the home screen's ticker categories, told the symbols its category now holds.
 */
interface SymbolsListener {
    fun updateSymbols(symbols: List<String>)
}
