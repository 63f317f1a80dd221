/*
 * Names the three certificate image kinds a field may hold: front, back and holding the
 * certificate, with SOURCE retention keeping it out of bytecode.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        CertStyle.FRONT,
        CertStyle.BACK,
        CertStyle.HOLD_CERT
})
@Retention(RetentionPolicy.SOURCE)
public @interface CertStyle {
    String FRONT="FRONT";
    String BACK="BACK";
    String HOLD_CERT="HOLD_CERT";
}
