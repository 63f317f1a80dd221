/*
 * Source-only @StringDef of order sides: plain buy and sell, plus their liquidation forms.
 * ExchangeOrderBean switches on these for labels and treats both buy forms as buying.
 */
package com.jalnevik.coincola.bean.exchange;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 买卖
 * {@link StringDef}
 */
@StringDef({
        Side.BUY,
        Side.SELL,
        Side.LIQUIDATION_BUY,
        Side.LIQUIDATION_SELL,
})
@Retention(RetentionPolicy.SOURCE)
public @interface Side {
    /**
     * 买
     */
    String BUY = "BUY";
    /**
     * 卖
     */
    String SELL = "SELL";

    /**
     * 爆仓买
     */
    String LIQUIDATION_BUY = "LIQUIDATION_BUY";

    /**
     * 爆仓卖
     */
    String LIQUIDATION_SELL = "LIQUIDATION_SELL";

}
