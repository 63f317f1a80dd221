/*
 * Source-only @StringDef of entrust list filters: current, history and liquidation history. Lint
 * checks annotated strings; only plain strings remain at runtime.
 */
package com.jalnevik.coincola.bean.exchange;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 委托状态
 * {@link StringDef}
 */
@StringDef({
        EntrustStatus.CURRENT,
        EntrustStatus.HISTORY,
        EntrustStatus.LIQUIDATION_HISTORY,
})
@Retention(RetentionPolicy.SOURCE)
public @interface EntrustStatus {
    /**
     * 当前委托
     */
    String CURRENT = "CURRENT";
    /**
     * 历史委托
     */
    String HISTORY = "HISTORY";

    /**
     * 爆仓记录
     */
    String LIQUIDATION_HISTORY = "LIQUIDATION_HISTORY";
}
