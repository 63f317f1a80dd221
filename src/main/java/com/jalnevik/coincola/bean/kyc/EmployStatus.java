/*
 * Restricts employment status values to part time or full time strings, each matching its constant
 * name.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        EmployStatus.PART_TIME,
        EmployStatus.FULL_TIME,
})
@Retention(RetentionPolicy.SOURCE)
public @interface EmployStatus {
    String PART_TIME = "PART_TIME";
    String FULL_TIME = "FULL_TIME";
}
