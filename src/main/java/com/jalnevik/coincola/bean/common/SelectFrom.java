/*
 * Names, as lowercase strings checked by StringDef, the four places a selection can be started
 * from: settings, wallet, ad publishing and ad filtering.
 */
package com.jalnevik.coincola.bean.common;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({SelectFrom.SETTING, SelectFrom.WALLET, SelectFrom.AD_PUBLISH, SelectFrom.AD_FILTER})
@Retention(RetentionPolicy.SOURCE)
public @interface SelectFrom {
    String
            SETTING = "setting",
            WALLET = "wallet",
            AD_PUBLISH = "ad_publish",
            AD_FILTER = "ad_filter";
}
