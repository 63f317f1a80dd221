/*
 * String constants for transfer statuses. SOURCE retention means the annotation exists only for
 * compile-time checks and is dropped from the compiled classes.
 */
package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 资产转账状态
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TransferStatus {

    /**
     * Unlike the other constants, ALL carries no status description.
     */
    String ALL = "ALL";

    /**
     * 已通过
     */
    String SUCCEEDED = "SUCCEEDED";

    /**
     * 审核中
     */
    String PENDING = "PENDING";

    /**
     * 未通过
     */
    String REJECTED = "REJECTED";

    /**
     * 已取消
     */
    String CANCELLED = "CANCELLED";

    /**
     * 确认中
     */
    String CONFIRMING = "CONFIRMING";
}
