/*
 * Source-retained String constraint: lint accepts only UNDERWAY, FINISHED or CANCELLED for
 * annotated values, and each string is spelled like its constant name.
 */
package com.jalnevik.coincola.bean.otc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({OrderStage.UNDERWAY, OrderStage.FINISHED, OrderStage.CANCELLED})
@Retention(RetentionPolicy.SOURCE)
public @interface OrderStage {
    String UNDERWAY = "UNDERWAY";
    String FINISHED = "FINISHED";
    String CANCELLED = "CANCELLED";
}
