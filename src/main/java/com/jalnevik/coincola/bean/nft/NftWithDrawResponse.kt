/*
 * Pairs a currency with a quantity that may be null.
 */
package com.jalnevik.coincola.bean.nft

data class NftWithDrawResponse(
    val currency: String,
    val quantity: String?
)
