/*
 * Outgoing request on the KLINE channel for one symbol at a given interval; the constructor always
 * fixes the channel.
 */
package com.jalnevik.coincola.model.network.ws.request;

public class CandlestickRequest extends WsBaseRequest {
    public String symbol;
    public String interval;

    public CandlestickRequest(@Event String event, String symbol, String interval) {
        super(Channel.KLINE, event);
        this.symbol = symbol;
        this.interval = interval;
    }

}
