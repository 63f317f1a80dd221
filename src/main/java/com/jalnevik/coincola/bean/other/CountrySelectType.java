/*
 * Source-only int constants, 0 to 3, naming what is being picked: country code, area code,
 * currency code or gift currency code. @IntDef lets lint reject other ints wherever this
 * annotation marks a value, and the annotation is dropped at compile time.
 */
package com.jalnevik.coincola.bean.other;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({CountrySelectType.SELECT_COUNTRY_CODE,
        CountrySelectType.SELECT_COUNTRY_AREA_CODE,
        CountrySelectType.SELECT_CURRENCY_CODE,
        CountrySelectType.SELECT_GIFT_CURRENCY_CODE})
@Retention(RetentionPolicy.SOURCE)
public @interface CountrySelectType {
    int SELECT_COUNTRY_CODE = 0;
    int SELECT_COUNTRY_AREA_CODE = 1;
    int SELECT_CURRENCY_CODE = 2;
    int SELECT_GIFT_CURRENCY_CODE = 3;
}
