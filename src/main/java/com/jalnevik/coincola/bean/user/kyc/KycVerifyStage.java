/*
 * Source-only constants for the four KYC stages: none, pending, verified and denied.
 */
package com.jalnevik.coincola.bean.user.kyc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface KycVerifyStage {
    String NONE = "NONE";//未认证
    String PENDING = "PENDING";//认证中
    String VERIFIED = "VERIFIED";//已认证
    String DENIED = "DENIED";//已驳回
}
