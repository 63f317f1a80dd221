package com.jalnevik.coincola.bean.user;

import java.math.BigDecimal;

public class InviterSummaryBean {
    /**
     * "user_count": 未知, 邀请用户人数
     * "trading_commission": 未知  交易佣金,
     */
    public int user_count;
    /**
     * BigDecimal keeps the commission exact. It stays null until set.
     */
    public BigDecimal trading_commission;
}
