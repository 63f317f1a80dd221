/*
 * Per-task KYC progress strings, covering start, review outcome, invalid, liveness results and
 * which submission step was done. Values are plain strings matching their names, and lint checks
 * them only at source level.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        KycTaskStatus.INIT,
        KycTaskStatus.PENDING,
        KycTaskStatus.SUCCEED,
        KycTaskStatus.FAILED,
        KycTaskStatus.INVALID,
        KycTaskStatus.LIVENESS_VERIFY_SUCCEED,
        KycTaskStatus.LIVENESS_VERIFY_FAILED,
        KycTaskStatus.ADDITIONAL_SUBMITTED,
        KycTaskStatus.USER_PROFILE_SUBMITTED,
        KycTaskStatus.DOCUMENT_UPLOADED,
})
@Retention(RetentionPolicy.SOURCE)
public @interface KycTaskStatus {

    String INIT = "INIT";

    String PENDING = "PENDING";

    // Spelled SUCCEED, not SUCCESS as in KycStatus, so comparing across the two sets fails.
    String SUCCEED = "SUCCEED";

    String FAILED = "FAILED";

    String INVALID = "INVALID";

    // Liveness outcomes have their own pair of values, separate from SUCCEED and FAILED.
    String LIVENESS_VERIFY_SUCCEED = "LIVENESS_VERIFY_SUCCEED";

    String LIVENESS_VERIFY_FAILED = "LIVENESS_VERIFY_FAILED";

    String ADDITIONAL_SUBMITTED = "ADDITIONAL_SUBMITTED";

    String USER_PROFILE_SUBMITTED = "USER_PROFILE_SUBMITTED";

    String DOCUMENT_UPLOADED = "DOCUMENT_UPLOADED";

}
