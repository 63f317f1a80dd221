/*
 * Ranked price list; each item pairs an int rank with a BigDecimal price.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.ad;

import java.math.BigDecimal;
import java.util.List;

public class AdPriceRankListResponse {
	public List<RankItem> rank_list;
	
	public static class RankItem{
		public int rank;
		public BigDecimal price;
	}
}
