/*
 * Holds advertisement trade items in an ArrayList plus an integer total count.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.trade;

import com.jalnevik.coincola.bean.otc.order.AdTradeItemBean;

import java.util.ArrayList;

public class AdTradeListResponse {
	public int total;
	public ArrayList<AdTradeItemBean> trades;
}
