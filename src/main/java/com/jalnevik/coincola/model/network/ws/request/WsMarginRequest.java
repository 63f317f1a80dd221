/*
 * Base for the margin requests, parallel to WsBaseRequest but with a command field in place of
 * event and with uppercase channel and command strings.
 */
package com.jalnevik.coincola.model.network.ws.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WsMarginRequest {
    public String channel;
    public String command;

    public WsMarginRequest(@Channel String channel, @Command String command) {
        this.channel = channel;
        this.command = command;
    }


    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
        /**
         * The constant's name and its string value differ, so compare against the value and not
         * the name.
         */
        String MARGIN_INDEX_TICKER = "MARGIN_INDEX_TICK";
        String USER_MARGIN_ACCOUNT = "USER_MARGIN_ACCOUNT";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Command {
        String SUBSCRIBE = "SUBSCRIBE";
        String UNSUBSCRIBE = "UNSUBSCRIBE";
    }
}
