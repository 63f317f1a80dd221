/*
 * Accepted proof-of-residence document kinds, bank statement or utility bill, as lint-checked
 * strings matching their constant names.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        ResidenceProof.BANK_STATEMENT,
        ResidenceProof.UTILITY_BILL,
})
@Retention(RetentionPolicy.SOURCE)
public @interface ResidenceProof {
    String BANK_STATEMENT = "BANK_STATEMENT";
    String UTILITY_BILL = "UTILITY_BILL";
}
