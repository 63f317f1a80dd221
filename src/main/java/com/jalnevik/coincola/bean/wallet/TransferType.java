/*
 * String constants for transfer types, deposits and withdrawals inside and outside the platform.
 * The annotation is kept only in source.
 */
package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 资产转账类型
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TransferType {

    String ALL = "ALL";
    /**
     * 平台外转入
     */
    String EXTERNAL_DEPOSIT = "EXTERNAL_DEPOSIT";

    /**
     * 平台外转出
     */
    String EXTERNAL_WITHDRAW = "EXTERNAL_WITHDRAW";

    /**
     * 平台内转入
     */
    String INTERNAL_DEPOSIT = "INTERNAL_DEPOSIT";

    /**
     * 平台内转出
     */
    String INTERNAL_WITHDRAW = "INTERNAL_WITHDRAW";

    /**
     * Unlike the others, UNKNOWN carries no type description.
     */
    String UNKNOWN = "UNKNOWN";
}
