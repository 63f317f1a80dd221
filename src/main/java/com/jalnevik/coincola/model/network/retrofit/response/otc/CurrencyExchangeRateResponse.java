/*
 * Exchange rate beans for several currencies, sent with one base currency.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc;

import com.jalnevik.coincola.bean.otc.CurrencyExchangeRateBean;

import java.util.List;

public class CurrencyExchangeRateResponse {
	public String base_currency;
	public List<CurrencyExchangeRateBean> currency_exchange_rates;
}
