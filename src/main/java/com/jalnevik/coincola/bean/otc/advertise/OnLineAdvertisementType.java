/*
 * Source-only String constraint that allows ONLINE_SELL or ONLINE_BUY; both constants are declared
 * in one statement and equal their names.
 */
package com.jalnevik.coincola.bean.otc.advertise;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({OnLineAdvertisementType.ONLINE_BUY, OnLineAdvertisementType.ONLINE_SELL})
@Retention(RetentionPolicy.SOURCE)
public @interface OnLineAdvertisementType {
    String ONLINE_SELL = "ONLINE_SELL",
            ONLINE_BUY = "ONLINE_BUY";
}
