/*
 * Restricts business type strings to margin or exchange trading through a source-retained
 * @StringDef, which only lint sees.
 */
package com.jalnevik.coincola.bean.exchange;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 业务类型
 * {@link StringDef}
 */
@StringDef({
        BusinessType.MARGIN,
        BusinessType.EXCHANGE,
})
@Retention(RetentionPolicy.SOURCE)
public @interface BusinessType {
    /**
     * 杠杆交易
     */
    String MARGIN = "MARGIN";
    /**
     * 币币交易
     */
    String EXCHANGE = "EXCHANGE";

}
