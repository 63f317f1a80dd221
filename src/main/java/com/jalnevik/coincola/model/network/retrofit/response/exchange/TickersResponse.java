/*
 * Wraps the list of ticker beans sent under the key tickers.
 */
package com.jalnevik.coincola.model.network.retrofit.response.exchange;

import com.jalnevik.coincola.bean.exchange.TickerBean;

import java.util.List;

public class TickersResponse {
	public List<TickerBean> tickers;
}
