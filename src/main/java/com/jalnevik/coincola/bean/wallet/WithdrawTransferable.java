/*
 * Pairs the withdrawal fee with the amount available to withdraw, both as BigDecimal, set through
 * the constructor.
 */
package com.jalnevik.coincola.bean.wallet;

import java.math.BigDecimal;

/**
 * 提现手续费/可提现描述
 */
public class WithdrawTransferable {

    /**
     * Withdraw的手续费
     */
    public BigDecimal fee;

    /**
     * Withdraw可用金额数量
     */
    public BigDecimal transferable;

    public WithdrawTransferable(BigDecimal fee, BigDecimal transferable) {
        this.fee = fee;
        this.transferable = transferable;
    }
}
