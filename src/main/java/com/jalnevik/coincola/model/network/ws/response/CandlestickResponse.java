/*
 * Incoming message that pairs a channel name with candlestick data typed as the retrofit
 * CandlestickListResponse.
 */
package com.jalnevik.coincola.model.network.ws.response;

import com.jalnevik.coincola.model.network.retrofit.response.exchange.CandlestickListResponse;

public class CandlestickResponse {
    public String channel;
    public CandlestickListResponse data;
}
