/*
 * Base for the lowercase channel requests: each subclass passes its fixed channel and the caller's
 * subscribe or unsubscribe event to this constructor.
 */
package com.jalnevik.coincola.model.network.ws.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WsBaseRequest {
    public String channel;
    public String event;

    public WsBaseRequest(@Channel String channel, @Event String event) {
        this.channel = channel;
        this.event = event;
    }

    /**
     * Kept only in source, so it marks which strings a channel parameter should take; any other
     * string still compiles.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
        String TRADE = "trade";
        String TICKER = "ticker";
        String MARKET_DEPTH = "market_depth";
        String KLINE = "kline";
    }

    /**
     * The same source-only marker, used for the two event values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Event {
        String SUBSCRIBE = "subscribe";
        String UNSUBSCRIBE = "unsubscribe";
    }
}
