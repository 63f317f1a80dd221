/*
 * Lists the allowed currency code strings, plus ALL_CURRENCY as a value covering every currency;
 * lint checks them through StringDef.
 */
package com.jalnevik.coincola.bean.common;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({Currency.HKD, Currency.USD, Currency.NGN, Currency.CNY, Currency.ALL_CURRENCY})
@Retention(RetentionPolicy.SOURCE)
public @interface Currency {
    String ALL_CURRENCY = "ALL_CURRENCY";//所有的
    String HKD = "HKD";//港币
    String USD = "USD";//美元
    String NGN = "NGN";//尼日利亚元
    String CNY = "CNY";//人民币
}
