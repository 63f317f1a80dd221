package com.jalnevik.coincola.ui.ad

import com.jalnevik.coincola.R
import kotlinx.coroutines.flow.FlowCollector

class TradeTypeCollector(val adListFragment: GeneralAdListFragment) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        setTradeType(value)
    }
}

/**
 * "BUY" checks the sell button; every other value, including empty, checks buy.
 */
private suspend fun TradeTypeCollector.setTradeType(value: String) {
    if (value == "BUY") {
        adListFragment.binding?.rgTradeType?.check(R.id.rb_sell)
    } else {
        adListFragment.binding?.rgTradeType?.check(R.id.rb_buy)
    }
}
