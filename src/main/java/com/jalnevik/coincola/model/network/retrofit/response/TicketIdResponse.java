/*
 * Adds one string field to the generic Response envelope and keeps its type parameter.
 */
package com.jalnevik.coincola.model.network.retrofit.response;

/**
 * 适用带ticket_id的Response
 */
public class TicketIdResponse<T> extends Response<T> {
	public String ticket_id;
}
