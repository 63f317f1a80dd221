/*
 * Wraps a list of order item beans sent under the key fills.
 */
package com.jalnevik.coincola.model.network.retrofit.response.exchange;

import com.jalnevik.coincola.bean.exchange.ExchangeOrderItemBean;

import java.util.List;

public class ExchangeOrderDetailResponse {
	public List<ExchangeOrderItemBean> fills;
}
