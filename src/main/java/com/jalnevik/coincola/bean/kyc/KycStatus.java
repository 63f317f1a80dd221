/*
 * Overall KYC state strings from NONE to SUCCESS. The success value is spelled SUCCESS here,
 * unlike SUCCEED in KycTaskStatus, so the two sets must not be mixed.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        KycStatus.NONE,
        KycStatus.PENDING,
        KycStatus.FAILED,
        KycStatus.SUCCESS,
})
@Retention(RetentionPolicy.SOURCE)
public @interface KycStatus {

    String NONE = "NONE";
    String PENDING = "PENDING";
    String FAILED = "FAILED";
    String SUCCESS = "SUCCESS";

}
