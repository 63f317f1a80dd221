/*
 * Incoming transfer record with currency code, address, quantity, creation time, transaction id
 * and confirmation count.
 */
package com.jalnevik.coincola.bean.wallet;

import java.math.BigDecimal;

public class IncomingBean {
    public String token_type = "NONE";//币种缩写
    public String address;
    public String id;
    public BigDecimal quantity;
    public long created;
    public String txid;
    public int confirmations;
}
