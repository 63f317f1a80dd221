/*
 * One crypto price quoted in a currency, with a Jackson-ignored timestamp that app code sets to
 * track freshness.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class CryptoCurrencyPriceResponse {
    public String currency;
    public String crypto_currency;
    public String price;
    
    /**
     * Expired once 45000 ms have passed since timestamp; neither constructor sets timestamp, so a
     * new instance reads as expired until it is assigned.
     */
    @JsonIgnore
    public boolean isExpired() {
        //过期时间45s
        return (System.currentTimeMillis() - timestamp) > 45000;
    }
    
    @JsonIgnore
    public long timestamp;
    
    public CryptoCurrencyPriceResponse() {
    }
    
    /**
     * Argument order is crypto currency first, then quote currency.
     */
    public CryptoCurrencyPriceResponse(String cryptoCurrency, String currency, String price) {
        this.crypto_currency = cryptoCurrency;
        this.currency = currency;
        this.price = price;
    }
}
