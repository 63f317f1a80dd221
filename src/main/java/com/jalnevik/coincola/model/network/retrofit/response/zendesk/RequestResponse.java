/*
 * Generic body that wraps a single request object of a type T chosen by the caller.
 */
package com.jalnevik.coincola.model.network.retrofit.response.zendesk;

public class RequestResponse<T> {
    public T request;
}
