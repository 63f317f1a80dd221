/*
 * Trade details for a complaint with buyer and seller beans; price, quantity and amount are
 * strings, expiration is a long and fee is a float.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.trade;

import com.jalnevik.coincola.bean.otc.advertise.AdvertiserBean;

public class TradeComplainResponse {
	public AdvertiserBean buyer;
	public AdvertiserBean seller;
	public String id;
	public String price;
	public String quantity;
	public String amount;
	public String stage;
	public String chat_id;
	public String currency;
	public String advertiser_id;
	public long expiration;
	public float fee;
	public String crypto_currency;
	public String payment_provider;
	public String payment_details;
}
