/*
 * Lists the six currency code strings allowed for quoting. Unlike Currency, it includes MOP and
 * TWD and has no all-currencies value.
 */
package com.jalnevik.coincola.bean.common;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({QuoteCurrency.CNY, QuoteCurrency.HKD, QuoteCurrency.NGN, QuoteCurrency.MOP, QuoteCurrency.USD, QuoteCurrency.TWD})
@Retention(RetentionPolicy.SOURCE)
public @interface QuoteCurrency {
    String CNY = "CNY";
    String HKD = "HKD";
    String NGN = "NGN";
    String MOP = "MOP";
    String USD = "USD";
    String TWD = "TWD";
}
