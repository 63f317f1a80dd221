/*
 * Incoming message that pairs a channel name with a single DepthBean payload.
 */
package com.jalnevik.coincola.model.network.ws.response;

import com.jalnevik.coincola.bean.exchange.DepthBean;

public class DepthResponse {
    public String channel;
    public DepthBean data;
}
