/*
 * Lint-only set of reasons an ad was taken down: NONE, USER_MANUALLY_REMOVED,
 * INSUFFICIENT_BALANCE, BALANCE_BELOW_MIX_AMOUNT, ADMIN_FORBIDDEN and ADMIN_DISABLED; retention is
 * SOURCE, so runtime code sees only the strings.
 */
package com.jalnevik.coincola.bean.otc.advertise;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({RemovalReason.NONE, RemovalReason.USER_MANUALLY_REMOVED, RemovalReason.INSUFFICIENT_BALANCE,
        RemovalReason.BALANCE_BELOW_MIX_AMOUNT, RemovalReason.ADMIN_FORBIDDEN, RemovalReason.ADMIN_DISABLED})
@Retention(RetentionPolicy.SOURCE)
public @interface RemovalReason {
    String NONE = "NONE";
    //手动下架	USER_MANUALLY_REMOVED
//余额不足	INSUFFICIENT_BALANCE
//余额低于最小限额	BALANCE_BELOW_MIX_AMOUNT
//管理员禁用	ADMIN_FORBIDDEN
//管理员删除	ADMIN_DISABLED
    String USER_MANUALLY_REMOVED = "USER_MANUALLY_REMOVED";
    // Each value string is spelled exactly like its constant name.
    String INSUFFICIENT_BALANCE = "INSUFFICIENT_BALANCE";
    String BALANCE_BELOW_MIX_AMOUNT = "BALANCE_BELOW_MIX_AMOUNT";
    String ADMIN_FORBIDDEN = "ADMIN_FORBIDDEN";
    String ADMIN_DISABLED = "ADMIN_DISABLED";
}
