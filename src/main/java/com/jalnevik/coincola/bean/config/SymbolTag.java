/*
 * Two tag strings, HOT and NEW, that lint restricts annotated values to.
 */
package com.jalnevik.coincola.bean.config;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({SymbolTag.HOT, SymbolTag.NEW})
@Retention(RetentionPolicy.SOURCE)
public @interface SymbolTag {
    String HOT = "HOT", NEW = "NEW";
}
