/*
 * Declares the two push channel values as strings, so StringDef lets lint flag any other literal.
 */
package com.jalnevik.coincola.bean;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({PushType.RONG, PushType.GENERAL})
@Retention(RetentionPolicy.SOURCE)
public @interface PushType {
    String RONG = "RONG";
    String GENERAL = "GENERAL";
}
