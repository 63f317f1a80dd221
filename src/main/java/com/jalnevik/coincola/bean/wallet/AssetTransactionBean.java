/*
 * Plain record of one asset transaction, with amount, fee and post-trade balance kept as strings.
 */
package com.jalnevik.coincola.bean.wallet;

public class AssetTransactionBean {
    public long timestamp;
    public String id;
    public String currency;
    public String amount;
    public String fee;
    public String type;
    public String balance;//账户交易后余额
}
