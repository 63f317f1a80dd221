/*
 * Holds the account, secret and url strings returned by the server.
 */
package com.jalnevik.coincola.model.network.retrofit.response.settings;

public class GoogleAuthKeyResponse {
    public String account;
    public String secret;
    public String url;
}
