/*
 * Defines the accepted identity document type strings for StringDef-annotated fields. Each value
 * equals its constant name, so it can be compared or sent as is.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        CertType.ID_CARD,
        CertType.PASSPORT,
        CertType.RESIDENT_PERMIT,
        CertType.WORK_PERMIT,
        CertType.VOTER_ID,
        CertType.DRIVERS_LICENSE
})
@Retention(RetentionPolicy.SOURCE)
public @interface CertType {

    // Adding a type needs both a constant here and its entry in the StringDef list above, or lint
    // will flag it.
    String ID_CARD = "ID_CARD";
    String PASSPORT = "PASSPORT";
    String RESIDENT_PERMIT = "RESIDENT_PERMIT";
    String WORK_PERMIT = "WORK_PERMIT";
    String VOTER_ID = "VOTER_ID";
    String DRIVERS_LICENSE = "DRIVERS_LICENSE";

}
