/*
 * Candlestick series for a symbol and an interval; symbol is marked nullable, so check it before
 * use.
 */
package com.jalnevik.coincola.model.network.retrofit.response.exchange;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.bean.exchange.CandlestickBean;

import java.util.List;

public class CandlestickListResponse {
	@Nullable
	public String               symbol;
	public String               interval;
	public List<CandlestickBean> candles;
}
