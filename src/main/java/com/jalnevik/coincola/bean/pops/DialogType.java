/*
 * Source-only int ids for dialog kinds, numbered 1 to 6. TUTORIAL is deprecated but keeps its
 * value of 5 between 4 and 6.
 */
package com.jalnevik.coincola.bean.pops;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({DialogType.APP_UPDATE,
        DialogType.PERMISSION_LOCATION,
        DialogType.NOTIFICATION})
@Retention(RetentionPolicy.SOURCE)
public @interface DialogType {
    int APP_UPDATE = 1;
    int PERMISSION_LOCATION = 2;
    int NOTIFICATION = 3;
    int MARKET_ACTIVITY = 4;
    @Deprecated
    int TUTORIAL = 5;
    int EVALUATION = 6;
}
