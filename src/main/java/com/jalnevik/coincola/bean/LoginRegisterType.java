/*
 * Lists the three ways to log in or register as string constants, so lint can check annotated
 * values through StringDef.
 */
package com.jalnevik.coincola.bean;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({LoginRegisterType.MOBILE, LoginRegisterType.EMAIL, LoginRegisterType.GOOGLE})
@Retention(RetentionPolicy.SOURCE)
public @interface LoginRegisterType {
    String MOBILE = "MOBILE";
    String EMAIL = "EMAIL";
    String GOOGLE = "GOOGLE";
}
