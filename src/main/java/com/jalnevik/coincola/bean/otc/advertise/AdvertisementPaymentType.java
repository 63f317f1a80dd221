/*
 * Lint-only constraint that limits annotated Strings to GENERAL or GIFT_CARD; the GIFT_CARD string
 * is the same as the value of PaymentChannel.GIFT_CARD.
 */
package com.jalnevik.coincola.bean.otc.advertise;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({AdvertisementPaymentType.GENERAL, AdvertisementPaymentType.GIFT_CARD})
@Retention(RetentionPolicy.SOURCE)
public @interface AdvertisementPaymentType {
    String GENERAL = "GENERAL";
    String GIFT_CARD = "GIFT_CARD";
}
