/*
 * Wraps a server response in a checked exception whose message is the response's message, so catch
 * sites can read its code or the whole response.
 */
package com.jalnevik.coincola.model.network.retrofit;

import com.jalnevik.coincola.model.network.retrofit.response.Response;

@Deprecated
public class ResponseException extends Exception {
    private Response response;

    public ResponseException(Response response) {
        super(response.message);
        this.response = response;
    }

    public int getCode() {
        return response.code;
    }

    public Response getResponse() {
        return response;
    }
}
