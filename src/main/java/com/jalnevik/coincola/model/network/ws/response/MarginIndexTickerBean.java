/*
 * Payload item that holds a symbol and its index price as a string.
 */
package com.jalnevik.coincola.model.network.ws.response;

public class MarginIndexTickerBean {
    public String symbol;
    public String index_price;
}
