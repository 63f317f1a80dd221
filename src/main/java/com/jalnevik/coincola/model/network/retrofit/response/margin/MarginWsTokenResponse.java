/*
 * Carries a single token string from the server response.
 */
package com.jalnevik.coincola.model.network.retrofit.response.margin;

public class MarginWsTokenResponse {
    public String token;
}
