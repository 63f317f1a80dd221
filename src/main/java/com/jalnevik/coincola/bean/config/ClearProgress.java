/*
 * Three string states for a clearing progress value (none, first stage and second stage), which
 * lint enforces through StringDef.
 */
package com.jalnevik.coincola.bean.config;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({ClearProgress.NONE, ClearProgress.FIRST_STAGE, ClearProgress.SECOND_STAGE})
@Retention(RetentionPolicy.SOURCE)
public @interface ClearProgress {
    String
            NONE = "NONE",
            FIRST_STAGE = "FIRST_STAGE",
            SECOND_STAGE = "SECOND_STAGE";
}
