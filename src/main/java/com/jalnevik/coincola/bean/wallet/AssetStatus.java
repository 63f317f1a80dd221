/*
 * Source-only status strings for an asset account, covering active, inactive, frozen, liquidating
 * and loss-frozen states.
 */
package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AssetStatus {
    String ACTIVE = "ACTIVE";//正常
    String INACTIVE = "INACTIVE";
    String FROZEN = "FROZEN";//冻结
    String LIQUIDATING = "LIQUIDATING";//强平
    String LOSS_FROZEN = "LOSS_FROZEN";//负债冻结
}
