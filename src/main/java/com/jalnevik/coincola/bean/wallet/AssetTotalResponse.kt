/*
 * Deprecated wrapper holding a list of AssetTotal entries.
 */
package com.jalnevik.coincola.bean.wallet

@Deprecated(message = "")
data class AssetTotalResponse(
        val assets: List<AssetTotal>
)
