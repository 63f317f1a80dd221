package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 资产的账户操作类型
 * 借贷、存币等
 */
@Retention(RetentionPolicy.SOURCE)
public @interface WalletOperatorType {

    /**
     * 未指定
     */
    int UNSPECIFIED = 0;

    /**
     * 存币
     */
    int DEPOSIT = 1;

    /**
     * 币币提现
     */
    int WITHDRAW = 2;

    /**
     * 资产转换
     */
    int TRANSFORM = 3;

    /**
     * 币币借贷
     */
    int BORROW = 4;

    /**
     * 币币还款
     */
    int REPAY = 5;
}
