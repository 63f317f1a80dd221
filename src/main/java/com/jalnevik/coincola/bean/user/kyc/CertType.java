/*
 * Deprecated, source-only set of document type strings; the annotation is dropped at compile time,
 * but the constants stay usable.
 */
package com.jalnevik.coincola.bean.user.kyc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Deprecated
@Retention(RetentionPolicy.SOURCE)
public @interface CertType {
    String ID_CARD = "IDENTITY_CARD";
    String PASSPORT = "PASSPORT";
    String DRIVERS_LICENSE = "DRIVERS_LICENSE";
    String LIVENESS = "FACE_RECOGNITION";
}
