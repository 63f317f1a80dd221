/*
 * Lint-only constraint that restricts annotated Strings to POSITIVE, NEUTRAL or NEGATIVE; each
 * value equals its constant name, and the annotation is gone after compilation.
 */
package com.jalnevik.coincola.bean.otc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({Evaluation.POSITIVE, Evaluation.NEUTRAL, Evaluation.NEGATIVE})
@Retention(RetentionPolicy.SOURCE)
public @interface Evaluation {
    String POSITIVE = "POSITIVE";
    String NEUTRAL = "NEUTRAL";
    String NEGATIVE = "NEGATIVE";
}
