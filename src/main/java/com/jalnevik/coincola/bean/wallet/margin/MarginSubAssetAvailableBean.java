/*
 * Plain holder that pairs a symbol and a crypto currency with a quantity string; it has no parcel
 * support.
 */
package com.jalnevik.coincola.bean.wallet.margin;

public class MarginSubAssetAvailableBean {


    /**
     * crypto_currency : ETH
     * quantity : 0.1111
     * symbol : ETH_USD
     */

    public String crypto_currency;
    public String quantity;
    public String symbol;

}
