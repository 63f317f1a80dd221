/*
 * Holds per-symbol trading settings, parcelable and read by Jackson from snake_case JSON keys.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.parcelize.Parcelize

/**
 * Precision, depth precisions and the margin flag are required; leverage, tags and order types may
 * be null.
 */
@Parcelize
data class SymbolConfig(
    @JsonProperty("trading_precision")
    val tradingPrecision: TradingPrecision,
    @JsonProperty("depth_price_precision")
    val depthPricePrecision: List<Int>,
    @JsonProperty("margin_support")
    val marginSupport: Boolean,
    val leverage: Int?,
    val tags: List<String>?,
    @JsonProperty("order_type")
    val orderType: List<String>?
) : Parcelable
