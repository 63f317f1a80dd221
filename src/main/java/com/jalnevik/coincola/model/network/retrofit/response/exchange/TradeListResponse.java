/*
 * Wraps the list of exchange trade beans sent under the key trades.
 */
package com.jalnevik.coincola.model.network.retrofit.response.exchange;

import com.jalnevik.coincola.bean.exchange.TradeBean;

import java.util.List;

public class TradeListResponse {
	public List<TradeBean> trades;
}
