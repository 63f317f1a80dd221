/*
 * String constants for withdrawal confirmation state, kept only in source.
 */
package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 提现状态
 */
@Retention(RetentionPolicy.SOURCE)
public @interface WithdrawState {

    String CONFIRMED = "CONFIRMED";

    String CONFIRMING = "CONFIRMING";
}
