/*
 * Wraps margin transaction beans, which the server sends under the key assets.
 */
package com.jalnevik.coincola.model.network.retrofit.response.margin;

import com.jalnevik.coincola.bean.wallet.margin.MarginTransactionsBean;

import java.util.List;

public class MarginWalletDetailResponse {
	public List<MarginTransactionsBean> assets;
}
