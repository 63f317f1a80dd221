/*
 * Declares the allowed module name strings, and StringDef with SOURCE retention lets lint check
 * them at compile time only.
 */
package com.jalnevik.coincola.bean.hybird;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        Module.HYBRID,
})
@Retention(RetentionPolicy.SOURCE)
public @interface Module {

    String HYBRID = "hybrid";
}
