/*
 * Names of the four verification methods, each value equal to its constant name. The StringDef
 * restricts annotated strings to these values when lint runs.
 */
package com.jalnevik.coincola.bean.security;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({VerificationType.GOOGLE_AUTH, VerificationType.SMS_CODE, VerificationType.EMAIL_CODE,
        VerificationType.FACE_CHALLENGE})
@Retention(RetentionPolicy.SOURCE)
public @interface VerificationType {

    String GOOGLE_AUTH = "GOOGLE_AUTH";
    String SMS_CODE = "SMS_CODE";
    String EMAIL_CODE = "EMAIL_CODE";
    String FACE_CHALLENGE = "FACE_CHALLENGE";

}
