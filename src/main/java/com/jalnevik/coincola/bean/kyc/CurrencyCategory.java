/*
 * Separates crypto currencies from regular currencies as two string values, checked by lint on
 * annotated fields and parameters.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        CurrencyCategory.CRYPTO_CURRENCY,
        CurrencyCategory.CURRENCY,
})
@Retention(RetentionPolicy.SOURCE)
public @interface CurrencyCategory {
    String CRYPTO_CURRENCY = "CRYPTO_CURRENCY";
    String CURRENCY = "CURRENCY";
}
