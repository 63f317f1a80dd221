/*
 * Request on the TRADE channel for one symbol and an event chosen by the caller.
 */
package com.jalnevik.coincola.model.network.ws.request;

public class TradeRequest extends WsBaseRequest {
    public String symbol;

    public TradeRequest(@Event String event, String symbol) {
        super(Channel.TRADE, event);
        this.symbol = symbol;
    }
}
