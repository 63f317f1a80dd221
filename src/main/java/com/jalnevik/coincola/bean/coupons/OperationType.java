/*
 * Lists the bind and unbind operation strings as a source-only @StringDef, so lint flags other
 * strings passed where the annotation is applied.
 */
package com.jalnevik.coincola.bean.coupons;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 绑定操作类型
 * {@link StringDef}
 */
@StringDef({
        OperationType.BIND,
        OperationType.UNBIND,
})
@Retention(RetentionPolicy.SOURCE)
public @interface OperationType {
    /**
     * 绑定
     */
    String BIND = "BIND";
    /**
     * 解绑
     */
    String UNBIND = "UNBIND";
}
