/*
 * Generic incoming message: a channel name and a payload of a type T chosen by the caller.
 */
package com.jalnevik.coincola.model.network.ws.response;

public class WsResponse<T> {
    public String channel;
    public T data;

}
