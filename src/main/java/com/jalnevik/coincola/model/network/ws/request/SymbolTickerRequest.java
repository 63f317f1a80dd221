/*
 * Request on the TICKER channel for a single symbol, with the event chosen by the caller.
 */
package com.jalnevik.coincola.model.network.ws.request;

public class SymbolTickerRequest extends WsBaseRequest {
    public String symbol;

    public SymbolTickerRequest(@Event String event, String symbol) {
        super(Channel.TICKER, event);
        this.symbol = symbol;
    }
}
