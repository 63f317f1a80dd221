/*
 * Source-only @StringDef of trade status filters. Some names differ from their values:
 * STATUS_TRADING is "TRADING" and STATUS_TRADED is "TRADED", so match on the values, not the
 * names.
 */
package com.jalnevik.coincola.bean.exchange;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 交易状态
 * {@link StringDef}
 */
@StringDef({
        TradeStatus.ALL,
        TradeStatus.STATUS_TRADING,
        TradeStatus.STATUS_TRADED,
        TradeStatus.CANCELLED,
        TradeStatus.FILLED_TRADED,
})
@Retention(RetentionPolicy.SOURCE)
public @interface TradeStatus {
    /**
     * 所有
     */
    String ALL = "ALL";
    /**
     * 成交中
     */
    String STATUS_TRADING = "TRADING";
    String STATUS_TRADED = "TRADED";
    /**
     * 全部取消
     */
    String CANCELLED = "CANCELLED";
    /**
     * 成交完毕
     */
    String FILLED_TRADED = "FILLED_TRADED";
}
