/*
 * Lint-only set of gift-card tag strings, covering receipt required or optional, e-codes, physical
 * card and cash only, plus ALL; retention is SOURCE, so runtime sees plain strings.
 */
package com.jalnevik.coincola.bean.otc.advertise;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@StringDef({GiftCardTag.RECEIPT_REQUIRED, GiftCardTag.RECEIPT_OPTIONAL, GiftCardTag.E_CODES,
        GiftCardTag.PHYSICAL_CARD, GiftCardTag.CASH_ONLY, GiftCardTag.ALL})
public @interface GiftCardTag {
    String RECEIPT_REQUIRED = "RECEIPT_REQUIRED";
    String RECEIPT_OPTIONAL = "RECEIPT_OPTIONAL";
    String E_CODES = "E_CODES";
    String PHYSICAL_CARD = "PHYSICAL_CARD";
    String CASH_ONLY = "CASH_ONLY";
    String ALL = "ALL";
}
