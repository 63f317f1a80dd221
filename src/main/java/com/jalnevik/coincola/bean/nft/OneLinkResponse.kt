/*
 * Wraps a single URL string as a response value.
 */
package com.jalnevik.coincola.bean.nft

data class OneLinkResponse(
    val url: String
)
