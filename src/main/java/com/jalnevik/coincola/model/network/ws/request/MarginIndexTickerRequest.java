/*
 * Margin request on MARGIN_INDEX_TICKER; the constructor wraps its one symbol in a one-element
 * array.
 */
package com.jalnevik.coincola.model.network.ws.request;

public class MarginIndexTickerRequest extends WsMarginRequest {
    public final String[] symbols;

    public MarginIndexTickerRequest(@Command String command, String symbol) {
        super(Channel.MARGIN_INDEX_TICKER, command);
        symbols = new String[]{symbol};
    }
}
