/*
 * Balances of one asset, kept as decimal strings such as "0.00", so they must be parsed before any
 * arithmetic.
 */
package com.jalnevik.coincola.bean.user;

public class AssetBean {

    /**
     * available : 1000018.00
     * pending_withdrawal : 0.00
     * locked : 0.00
     * sent : 0.00
     * received : 0.00
     */
    public String available;
    public String pending_withdrawal;
    public String locked;
    public String sent;
    public String received;
}
