/*
 * Price map from JSON keys to string values, plus two Jackson-ignored fields that app code fills:
 * a timestamp and a quote currency.
 */
package com.jalnevik.coincola.model.network.retrofit.response.exchange;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;

public class CurrencyPriceResponse extends HashMap<String, String> {
	private static final long serialVersionUID = -4742352360550322315L;
	
	/**
	 * True once more than 45000 ms have passed since timestamp; an unset timestamp of 0 counts as
	 * expired.
	 */
	@JsonIgnore
	public boolean isExpired() {
		//过期时间45s
		return (System.currentTimeMillis() - timestamp) > 45000;
	}
	
	@JsonIgnore
	public long   timestamp;
	@JsonIgnore
	public String quoteCurrency;
}
