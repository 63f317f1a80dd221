/*
 * Generic Response envelope extended with one tip string field.
 */
package com.jalnevik.coincola.model.network.retrofit.response.login;

import com.jalnevik.coincola.model.network.retrofit.response.Response;

public class TipResponse<T> extends Response<T>{
	public String tip;
}
