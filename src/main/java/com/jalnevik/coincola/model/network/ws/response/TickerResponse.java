/*
 * Incoming ticker message; its data holds a symbol, a quote currency and a ticker list, matching
 * the fields of both TICKER requests.
 */
package com.jalnevik.coincola.model.network.ws.response;

import com.jalnevik.coincola.bean.exchange.TickerBean;

import java.util.List;

public class TickerResponse {
    public String channel;
    public Data data;

    public static class Data {
        public String symbol;
        public String quote_currency;
        public List<TickerBean> tickers;
    }
}
