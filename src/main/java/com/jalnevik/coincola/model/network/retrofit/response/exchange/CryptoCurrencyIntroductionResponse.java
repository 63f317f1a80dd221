/*
 * Descriptive data for one crypto currency, with issue time, total amount and circulation kept as
 * strings, not numbers.
 */
package com.jalnevik.coincola.model.network.retrofit.response.exchange;

public class CryptoCurrencyIntroductionResponse {
	public String introduction;
	public String name;
	public String title;
	public String issue_time;
	public String total_amount;
	public String block_explorer;
	public String white_paper;
	public String website;
	public String circulation;
}
