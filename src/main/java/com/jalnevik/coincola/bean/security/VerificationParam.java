/*
 * Key strings, one per verification method: a TOTP password, an SMS code, an email code or a face
 * challenge request id. The StringDef limits annotated strings to these four values.
 */
package com.jalnevik.coincola.bean.security;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({VerificationParam.GOOGLE, VerificationParam.SMS, VerificationParam.EMAIL, VerificationParam.FACE})
@Retention(RetentionPolicy.SOURCE)
public @interface VerificationParam {

    String GOOGLE = "X-Totp-Password";
    String SMS = "X-SMS-CODE";
    String EMAIL = "X-EMAIL-CODE";
    String FACE = "X-FACE-CHALLENGE-REQUEST-ID";

}
