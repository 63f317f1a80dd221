/*
 * String states made of two pairs, ON/OFF and BIND/UNBIND. The StringDef limits annotated strings
 * to these four values.
 */
package com.jalnevik.coincola.bean.security;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({SecurityStatus.ON, SecurityStatus.OFF, SecurityStatus.BIND, SecurityStatus.UNBIND})
@Retention(RetentionPolicy.SOURCE)
public @interface SecurityStatus {

    String ON = "ON";
    String OFF = "OFF";
    String UNBIND = "UNBIND";
    String BIND = "BIND";

}
