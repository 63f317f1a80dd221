package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Allowed occupation strings, with two entries listed here, each value equal to its constant name.
 */
@StringDef({
        OccupationType.ANTIQUE_DEALER,
        OccupationType.ARCHITECT,
})
@Retention(RetentionPolicy.SOURCE)
public @interface OccupationType {
    String ANTIQUE_DEALER = "ANTIQUE_DEALER";
    String ARCHITECT = "ARCHITECT";
}
