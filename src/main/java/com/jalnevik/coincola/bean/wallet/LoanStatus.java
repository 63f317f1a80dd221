/*
 * Source-only loan status strings: still lent out or already repaid.
 */
package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface LoanStatus {
    String LENDING = "LENDING";//未归还
    String REPAID = "REPAID";//已归还
}
