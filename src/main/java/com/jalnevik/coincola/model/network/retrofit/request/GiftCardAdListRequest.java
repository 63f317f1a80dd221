/*
 * Plain holder of filters for a gift-card ad list, with limit and offset for paging.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

public class GiftCardAdListRequest {
    public String trade_type;
    public String crypto_currency;
    public String[] currencies;
    public String[] payment_providers;
    public String[] tags;
    public int limit;
    public int offset;

}
