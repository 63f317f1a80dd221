/*
 * Allowed source-of-funds strings, with only BUSINESS_REVENUE listed, checked by lint.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        SourceOfFunds.BUSINESS_REVENUE,
})
@Retention(RetentionPolicy.SOURCE)
public @interface SourceOfFunds {
    String BUSINESS_REVENUE = "BUSINESS_REVENUE";
}
