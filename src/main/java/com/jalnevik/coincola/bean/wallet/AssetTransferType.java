/*
 * Source-only strings naming the transfer direction between exchange, margin and OTC accounts, one
 * constant per listed pair.
 */
package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AssetTransferType {
    /*普通转margin*/
    String EXCHANGE_TO_MARGIN  = "EXCHANGE_TO_MARGIN";

    /*margin转普通*/
    String MARGIN_TO_EXCHANGE  = "MARGIN_TO_EXCHANGE";

    /*margin转margin*/
    String MARGIN_TO_MARGIN  = "MARGIN_TO_MARGIN";

    /*普通转otc*/
    String EXCHANGE_TO_OTC  = "EXCHANGE_TO_OTC";

    /*otc转普通*/
    String OTC_TO_EXCHANGE  = "OTC_TO_EXCHANGE";
}
