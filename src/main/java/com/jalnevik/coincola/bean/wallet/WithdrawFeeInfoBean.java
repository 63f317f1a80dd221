/*
 * Holds withdrawal fee data, with every amount kept as a string.
 */
package com.jalnevik.coincola.bean.wallet;

public class WithdrawFeeInfoBean {
    public String fee;
    public String token_type;
    public String dust_amount;
    public String crypto_currency;

}
