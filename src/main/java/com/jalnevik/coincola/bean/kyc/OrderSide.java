/*
 * Order side strings BUY, SELL and ALL, where ALL is a plain value in the same set, not a wildcard
 * handled here.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        OrderSide.BUY,
        OrderSide.SELL,
        OrderSide.ALL,
})
@Retention(RetentionPolicy.SOURCE)
public @interface OrderSide {

    String BUY = "BUY";
    String SELL = "SELL";
    String ALL = "ALL";

}
