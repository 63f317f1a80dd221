/*
 * Incoming trade message whose data holds a symbol and its list of trades.
 */
package com.jalnevik.coincola.model.network.ws.response;

import com.jalnevik.coincola.bean.exchange.TradeBean;

import java.util.List;

public class TradeResponse {
    public String channel;
    public Data data;

    public class Data {
        public String symbol;
        public List<TradeBean> trades;
    }
}
