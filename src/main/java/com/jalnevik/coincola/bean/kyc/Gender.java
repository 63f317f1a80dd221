/*
 * Allowed gender strings, FEMALE or MALE, with each value spelled exactly as its constant name.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        Gender.FEMALE,
        Gender.MALE,
})
@Retention(RetentionPolicy.SOURCE)
public @interface Gender {
    String FEMALE = "FEMALE";
    String MALE = "MALE";
}
