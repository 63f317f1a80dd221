/*
 * Exchange category with its tickers, partly mapped from snake_case JSON keys. Every field is
 * nullable except isFavorite, which defaults to false.
 */
package com.jalnevik.coincola.bean.exchange

import com.fasterxml.jackson.annotation.JsonProperty

data class ExchangeCategory(
        @JsonProperty("category_id")
        val categoryId: Int?,
        val category: String?,
        @JsonProperty("category_name")
        val categoryName: String?,
        @JsonProperty("is_favorite")
        val isFavorite: Boolean = false,
        val tickers: List<SimpleTicker>?
)
