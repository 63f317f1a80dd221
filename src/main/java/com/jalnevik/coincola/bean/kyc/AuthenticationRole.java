/*
 * Lists the allowed authentication role strings, only INDIVIDUAL here, checked by lint through
 * StringDef at source level.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        AuthenticationRole.INDIVIDUAL
})
@Retention(RetentionPolicy.SOURCE)
public @interface AuthenticationRole {

    String INDIVIDUAL = "INDIVIDUAL";

}
