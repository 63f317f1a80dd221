/*
 * Source-only set of KYC channel name strings, each value equal to its constant name.
 */
package com.jalnevik.coincola.bean.user.kyc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface KycChannel {
    String MANUAL = "MANUAL";
    String SLIENT = "SLIENT";
    String LIVING = "LIVING";
}
