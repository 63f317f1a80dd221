/*
 * Source-only @StringDef of order types, limit or market. ExchangeOrderBean compares its type to
 * MARKET to choose a label.
 */
package com.jalnevik.coincola.bean.exchange;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 订单类型
 * {@link StringDef}
 */
@StringDef({
        OrderType.LIMIT,
        OrderType.MARKET
})
@Retention(RetentionPolicy.SOURCE)
public @interface OrderType {
    /**
     * 限价单
     */
    String LIMIT = "LIMIT";
    /**
     * 市价单
     */
    String MARKET = "MARKET";
}
