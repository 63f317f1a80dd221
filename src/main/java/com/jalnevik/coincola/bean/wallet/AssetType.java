/*
 * Source-only asset account type strings, with ALL alongside the margin, exchange and OTC types.
 */
package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AssetType {
    String ALL = "ALL";
    String MARGIN = "MARGIN";
    String EXCHANGE = "EXCHANGE";
    String OTC = "OTC";
}
