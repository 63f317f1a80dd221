/*
 * Margin request on USER_MARGIN_ACCOUNT that stores the caller's symbols array by reference, so
 * later changes to the array show up here.
 */
package com.jalnevik.coincola.model.network.ws.request;

public class MarginAccountRequest extends WsMarginRequest {

    public String[] symbols;

    public MarginAccountRequest(@Command String command, String[] symbols) {
        super(Channel.USER_MARGIN_ACCOUNT, command);
        this.symbols = symbols;
    }
}
