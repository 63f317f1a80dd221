/*
 * Lint-only constraint: a String annotated @AdRole must be BUYER or SELLER, and at runtime it is a
 * plain string.
 */
package com.jalnevik.coincola.bean.otc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@StringDef({AdRole.BUYER, AdRole.SELLER})
public @interface AdRole {
    String BUYER = "BUYER";
    String SELLER = "SELLER";
}
