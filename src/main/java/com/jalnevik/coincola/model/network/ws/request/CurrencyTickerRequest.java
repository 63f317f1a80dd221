/*
 * Request on the TICKER channel filtered by quote currency instead of by a single symbol, with the
 * event chosen by the caller.
 */
package com.jalnevik.coincola.model.network.ws.request;

public class CurrencyTickerRequest extends WsBaseRequest {
    public String quote_currency;

    public CurrencyTickerRequest(@Event String event, String quote_currency) {
        super(Channel.TICKER, event);
        this.quote_currency = quote_currency;
    }
}
