/*
 * Amount locked for one crypto currency, as a BigDecimal.
 */
package com.jalnevik.coincola.bean.wallet;

import java.math.BigDecimal;

public class LockItemBean {
    public String crypto_currency;
    public BigDecimal lock;
}
