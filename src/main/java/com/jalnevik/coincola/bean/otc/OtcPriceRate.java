/*
 * Pairs the inherited base and quote currencies with a BigDecimal price rate; the constructor sets
 * all three directly, without validation.
 */
package com.jalnevik.coincola.bean.otc;

import java.math.BigDecimal;

/**
 * <p>
 * Class purpose: Otc 交易价格比率
 */
public class OtcPriceRate extends OtcRate {
    public BigDecimal priceRate;

    public OtcPriceRate(String baseCurrency, String quoteCurrency, BigDecimal priceRate) {
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
        this.priceRate = priceRate;
    }
}
