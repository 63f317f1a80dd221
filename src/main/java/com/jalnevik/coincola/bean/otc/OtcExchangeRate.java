/*
 * OtcRate subtype carrying a BigDecimal exchange rate; the constructor fills the inherited base
 * and quote currency fields beside it, with no null or range checks.
 */
package com.jalnevik.coincola.bean.otc;

import java.math.BigDecimal;

/**
 * <p>
 * Class purpose: Otc 交易兑换率
 */
public class OtcExchangeRate extends OtcRate {
    public BigDecimal exchangeRate;

    public OtcExchangeRate(String baseCurrency, String quoteCurrency,
                           BigDecimal exchangeRate) {
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
        this.exchangeRate = exchangeRate;
    }
}
