/*
 * Source-only string constants for how often a popup may show: once only, on the first launch of
 * each day, or every seven or three days. Each value matches its constant name.
 */
package com.jalnevik.coincola.bean.pops;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        PopupStrategy.FIRST_LAUNCH_DAILY,
        PopupStrategy.ONLY_ONCE,
        PopupStrategy.INTERVAL_SEVEN_DAYS,
        PopupStrategy.INTERVAL_THREE_DAYS,
})
@Retention(RetentionPolicy.SOURCE)
public @interface PopupStrategy {
    String ONLY_ONCE = "ONLY_ONCE";
    String FIRST_LAUNCH_DAILY = "FIRST_LAUNCH_DAILY";
    String INTERVAL_SEVEN_DAYS = "INTERVAL_SEVEN_DAYS";
    String INTERVAL_THREE_DAYS = "INTERVAL_THREE_DAYS";
}
