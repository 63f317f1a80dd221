/*
 * Allowed industry type strings, with only two entries listed here, each value identical to its
 * constant name.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        IndustryType.ACCOUNTING,
        IndustryType.ANTIQUES_ARTPIECE,
})
@Retention(RetentionPolicy.SOURCE)
public @interface IndustryType {
    String ACCOUNTING = "ACCOUNTING";
    String ANTIQUES_ARTPIECE = "ANTIQUES_ARTPIECE";
}
