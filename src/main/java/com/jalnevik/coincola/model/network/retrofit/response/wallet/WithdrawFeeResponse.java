/*
 * Holds a single fee as a BigDecimal so decimal amounts stay exact.
 */
package com.jalnevik.coincola.model.network.retrofit.response.wallet;

import java.math.BigDecimal;

public class WithdrawFeeResponse {
    public BigDecimal fee;
}
