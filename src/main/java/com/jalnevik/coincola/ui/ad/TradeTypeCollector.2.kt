package com.jalnevik.coincola.ui.ad

import com.jalnevik.coincola.R
import kotlinx.coroutines.flow.FlowCollector

/**
 * Updates the trade type radio group from each emitted value. Nothing changes while binding is
 * null.
 */
class  TradeTypeCollector(private val fragment: GiftCardAdListFragment) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        updateTradeType(value)
    }
    private suspend fun updateTradeType(tradeType: String) {
        // A "BUY" value checks the sell button; any other value, including empty, checks buy.
        if (tradeType == "BUY") {
            fragment.binding?.rgTradeType?.check(R.id.rb_sell)
        } else {
            fragment.binding?.rgTradeType?.check(R.id.rb_buy)
        }
    }
}
