/*
 * Generic paged body: a requests payload of type T plus the paging fields from ResponseWrapper.
 */
package com.jalnevik.coincola.model.network.retrofit.response.zendesk;

public class RequestsResponse<T> extends ResponseWrapper {
    public T requests;
}
