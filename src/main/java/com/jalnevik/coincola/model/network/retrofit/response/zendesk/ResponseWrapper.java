/*
 * Abstract base that gives paged bodies a count and the next and previous page strings.
 */
package com.jalnevik.coincola.model.network.retrofit.response.zendesk;

public abstract class ResponseWrapper {
    public int count;
    public String next_page;
    public String previous_page;
}
