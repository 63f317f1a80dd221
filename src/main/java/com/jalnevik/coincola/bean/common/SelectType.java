/*
 * Names the selection lists as lowercase strings in two groups of three, payment methods and
 * currencies, each as all, popular or search results. Lint checks passed values through StringDef.
 */
package com.jalnevik.coincola.bean.common;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({SelectType.ALL_PAYMENT, SelectType.POPULAR_PAYMENT, SelectType.SEARCH_PAYMENT, SelectType.POPULAR_CURRENCY, SelectType.ALL_CURRENCY, SelectType.SEARCH_CURRENCY})
@Retention(RetentionPolicy.SOURCE)
public @interface SelectType {
    String
            ALL_PAYMENT = "all_payment",
            POPULAR_PAYMENT = "popular_payment",
            SEARCH_PAYMENT = "search_payment",

            POPULAR_CURRENCY = "popular_currency",
            ALL_CURRENCY = "all_currency",
            SEARCH_CURRENCY = "search_currency";
}
