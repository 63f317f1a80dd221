/*
 * Declares the single allowed platform string for lint's StringDef check.
 */
package com.jalnevik.coincola.bean.common;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({Platform.Google})
@Retention(RetentionPolicy.SOURCE)
public @interface Platform {
    String Google = "Google";
}
