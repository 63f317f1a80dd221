/*
 * Scratch card with a numeric id, a status, and begin and end as strings.
 */
package com.jalnevik.coincola.model.network.retrofit.response.login;

public class ScratchCardResponse {
	public int id;
	public String status;
	public String begin;
	public String end;
}
