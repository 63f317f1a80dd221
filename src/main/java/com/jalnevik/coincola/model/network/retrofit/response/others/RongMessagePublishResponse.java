/*
 * Holds the result of a message publish: numeric code, server message id and error text.
 */
package com.jalnevik.coincola.model.network.retrofit.response.others;

public class RongMessagePublishResponse {
    public int rc_code;
    public String server_msg_id;
    public String error_message;
}
