/*
 * Lists the security actions a user can perform: registration, binding or unbinding email, binding
 * a mobile or an auth method, toggling the email or SMS switch, and changing or retrieving the
 * login and payment passwords. Each constant's value equals its own name. The StringDef limits
 * annotated strings to these twelve values when lint runs, and source retention leaves nothing of
 * the check in the compiled code.
 */
package com.jalnevik.coincola.bean.security;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({SecurityActionType.REGISTRATION, SecurityActionType.UNBINDING_EMAIL, SecurityActionType.REBINDING_EMAIL,
        SecurityActionType.BINDING_EMAIL, SecurityActionType.SETTING_EMAIL_SWITCH,
        SecurityActionType.SETTING_SMS_SWITCH, SecurityActionType.BINDING_MOBILE,
        SecurityActionType.MODIFY_LOGIN_PASSWORD, SecurityActionType.RETRIEVING_LOGIN_PASSWORD,
        SecurityActionType.BINDING_GOOGLE_AUTH, SecurityActionType.MODIFY_PAYMENT_PASSWORD,
        SecurityActionType.RETRIEVING_PAYMENT_PASSWORD})
@Retention(RetentionPolicy.SOURCE)
@SuppressWarnings("WeakerAccess")
public @interface SecurityActionType {

    String REGISTRATION = "REGISTRATION";
    String UNBINDING_EMAIL = "UNBINDING_EMAIL";
    String REBINDING_EMAIL = "REBINDING_EMAIL";
    String BINDING_EMAIL = "BINDING_EMAIL";
    String SETTING_EMAIL_SWITCH = "SETTING_EMAIL_SWITCH";
    String SETTING_SMS_SWITCH = "SETTING_SMS_SWITCH";
    String BINDING_MOBILE = "BINDING_MOBILE";
    String MODIFY_LOGIN_PASSWORD = "MODIFY_LOGIN_PASSWORD";
    String RETRIEVING_LOGIN_PASSWORD = "RETRIEVING_LOGIN_PASSWORD";
    String BINDING_GOOGLE_AUTH = "BINDING_GOOGLE_AUTH";
    String MODIFY_PAYMENT_PASSWORD = "MODIFY_PAYMENT_PASSWORD";
    String RETRIEVING_PAYMENT_PASSWORD = "RETRIEVING_PAYMENT_PASSWORD";


}
