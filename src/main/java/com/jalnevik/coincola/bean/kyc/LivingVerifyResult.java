/*
 * Two outcome strings for this result. FAILURE differs from the FAILED spelling used in the KYC
 * status sets, so values cannot be shared.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 人像比对结果
 */
@StringDef({
        LivingVerifyResult.SUCCESS,
        LivingVerifyResult.FAILURE,
})
@Retention(RetentionPolicy.SOURCE)
public @interface LivingVerifyResult {
    String SUCCESS = "SUCCESS";
    String FAILURE = "FAILURE";
}
