/*
 * Source-only String constraint that accepts SELL, BUY or ALL; the three constants are declared in
 * one statement and equal their names.
 */
package com.jalnevik.coincola.bean.otc.advertise;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({AdvertisementType.BUY, AdvertisementType.SELL, AdvertisementType.ALL})
@Retention(RetentionPolicy.SOURCE)
public @interface AdvertisementType {
    String SELL = "SELL",
            BUY = "BUY",
            ALL = "ALL";
}
