/*
 * Holds a list of exchange orders and an integer total sent with it.
 */
package com.jalnevik.coincola.model.network.retrofit.response.exchange;

import com.jalnevik.coincola.bean.exchange.ExchangeOrderBean;

import java.util.List;

public class GetOrderListResponse {
	public List<ExchangeOrderBean> orders;
	public int total;
}
