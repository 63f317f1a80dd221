/*
 * Request on the MARKET_DEPTH channel for one symbol; the constructor copies levels and
 * price_precision unchanged, so callers must pass values the server accepts.
 */
package com.jalnevik.coincola.model.network.ws.request;

public class DepthRequest extends WsBaseRequest {
    public int levels;
    public String symbol;
    public int price_precision;

    public DepthRequest(@Event String event, int levels, String symbol, int price_precision) {
        super(Channel.MARKET_DEPTH, event);
        this.levels = levels;
        this.symbol = symbol;
        this.price_precision = price_precision;
    }
}
