/*
 * Holds trust trade beans in an ArrayList plus an integer total count.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.trade;

import com.jalnevik.coincola.bean.otc.order.TrustTradeBean;

import java.util.ArrayList;

public class TrustTradeResponse {
	public ArrayList<TrustTradeBean> trades;
	public int total;
}
