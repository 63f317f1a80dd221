/*
 * Lint-only String constraint that limits annotated values to BUY or SELL; the annotation is
 * discarded after compilation.
 */
package com.jalnevik.coincola.bean.otc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({ChatType.BUY, ChatType.SELL})
@Retention(RetentionPolicy.SOURCE)
public @interface ChatType {
    String BUY = "BUY";
    String SELL = "SELL";
}
