/*
 * Source-only filter strings for transfer queries: all, deposits only or withdrawals only.
 */
package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface QueryTransferType {
    String ALL = "ALL";
    String DEPOSIT = "DEPOSIT";
    String WITHDRAW = "WITHDRAW";
}
