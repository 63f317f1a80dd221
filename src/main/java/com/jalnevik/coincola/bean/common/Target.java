/*
 * Two string values that tell whether something opens natively in the app or in a browser, checked
 * by StringDef.
 */
package com.jalnevik.coincola.bean.common;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({Target.NATIVE, Target.BROWSER})
@Retention(RetentionPolicy.SOURCE)
public @interface Target {
    String NATIVE = "NATIVE";  // 原生应用
    String BROWSER = "BROWSER";  // 浏览器
}
