package com.jalnevik.coincola.bean.exchange;

import java.math.BigDecimal;

/**
 * One fill of an order; numeric fields are BigDecimal for exact decimal arithmetic.
 */
public class ExchangeOrderItemBean {
    public long created;// 交易时间
    public BigDecimal quantity;// 成交数量
    public BigDecimal price;// 价格
    public BigDecimal amount;// 成交金额
    public BigDecimal fee;// 服务费
    public String fee_currency;// 服务费币种
}
