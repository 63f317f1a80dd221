/*
 * Source-only reason code strings for review outcomes, covering risk checks, large and delayed
 * withdrawals, admin and travel-rule rejections, plus UNKNOWN.
 */
package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ReviewOperateReason {
    String KYT_HIGH_RISK = "KYT_HIGH_RISK";
    String LARGE_WITHDRAWAL = "LARGE_WITHDRAWAL";//大额提现
    String WITHDRAW_DELAY = "WITHDRAW_DELAY";

    /*管理员拒绝*/
    String ADMIN_REJECT = "ADMIN_REJECT";

    /*KYT处理拒绝*/
    String ADMIN_REJECT_KYT = "ADMIN_REJECT_KYT";
    /*管理员处理拒绝*/
    String ADMIN_REJECT_LARGE_WITHDRAWAL = "ADMIN_REJECT_LARGE_WITHDRAWAL";

    String TRAVEL_RULE_REJECT = "TRAVEL_RULE_REJECT";

    String UNKNOWN = "UNKNOWN";
}
