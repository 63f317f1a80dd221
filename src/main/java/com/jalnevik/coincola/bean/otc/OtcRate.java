package com.jalnevik.coincola.bean.otc;

/**
 * <p>
 * Class purpose: Otc交易兑换率
 */
public abstract class OtcRate {
    /**
     * Shared currency pair; each subclass adds its own rate value and sets both codes.
     */
    public String baseCurrency,
            quoteCurrency;
}
