package com.jalnevik.coincola.ui.ad

import android.widget.RadioGroup
import com.jalnevik.coincola.R
import kotlinx.coroutines.flow.FlowCollector

/**
 * Updates the trade type radio group of either ad list from each emitted value. Nothing changes
 * while binding is null.
 */
class TradeTypeCollector private constructor(internal val rgTradeType: () -> RadioGroup?) : FlowCollector<String> {
    constructor(adListFragment: GeneralAdListFragment) : this({ adListFragment.binding?.tradeTypeGroup })
    constructor(fragment: GiftCardAdListFragment) : this({ fragment.binding?.rgBuySell })

    override suspend fun emit(value: String) {
        setTradeType(value)
    }
}

/**
 * "BUY" checks the sell button; every other value, including empty, checks buy.
 */
private suspend fun TradeTypeCollector.setTradeType(value: String) {
    if (value == "BUY") {
        rgTradeType()?.check(R.id.rb_sell)
    } else {
        rgTradeType()?.check(R.id.rb_buy)
    }
}
