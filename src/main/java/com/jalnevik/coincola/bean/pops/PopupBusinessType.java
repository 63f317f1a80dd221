/*
 * String tags for the business event tied to a popup; PopImageBean.type starts as NONE. @StringDef
 * with source retention lets lint check callers and is gone after compiling.
 */
package com.jalnevik.coincola.bean.pops;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({PopupBusinessType.FIRST_OTC_TRADE,
        PopupBusinessType.FIRST_EXCHANGE_PLACE_ORDER,
        PopupBusinessType.REGISTERED_COMPLETED,
        PopupBusinessType.NONE})
@Retention(RetentionPolicy.SOURCE)
public @interface PopupBusinessType {
    String FIRST_OTC_TRADE = "FIRST_OTC_TRADE";//开启首次交易
    String FIRST_EXCHANGE_PLACE_ORDER = "FIRST_EXCHANGE_PLACE_ORDER";//首次交易下单
    String REGISTERED_COMPLETED = "REGISTERED_COMPLETED";//注册完成
    String NONE = "NONE";
}
