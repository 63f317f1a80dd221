/*
 * Lint-only String constraint for the three payment channel values BANK_TRANSFER, GIFT_CARD and
 * ONLINE_WALLET; it is discarded after compilation, so runtime sees plain strings.
 */
package com.jalnevik.coincola.bean.otc.advertise;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@StringDef({PaymentChannel.BANK_TRANSFER, PaymentChannel.GIFT_CARD, PaymentChannel.ONLINE_WALLET})
public @interface PaymentChannel {
    String BANK_TRANSFER = "BANK_TRANSFER",
            GIFT_CARD = "GIFT_CARD",
            ONLINE_WALLET = "ONLINE_WALLET";
}
