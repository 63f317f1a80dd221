/*
 * Time unit strings from YEAR down to SECOND, plus FOREVER for no limit. Values equal their
 * constant names and are checked by lint at source level only.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        TimeLevel.YEAR,
        TimeLevel.MONTH,
        TimeLevel.DAY,
        TimeLevel.HOUR,
        TimeLevel.MINUTE,
        TimeLevel.SECOND,
        TimeLevel.FOREVER
})
@Retention(RetentionPolicy.SOURCE)
public @interface TimeLevel {

    String YEAR = "YEAR";
    String MONTH = "MONTH";
    String DAY = "DAY";
    String HOUR = "HOUR";
    String MINUTE = "MINUTE";
    String SECOND = "SECOND";
    String FOREVER = "FOREVER";

}
