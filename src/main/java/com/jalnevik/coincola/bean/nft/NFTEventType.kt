/*
 * Holds the string codes for NFT event kinds, from minting and trading to internal deposits and
 * withdrawals, as companion constants.
 */
package com.jalnevik.coincola.bean.nft

@Retention(AnnotationRetention.SOURCE)
annotation class NFTEventType {
    companion object {
        const val MINT = "MINT"
        const val BUY = "BUY"
        const val SELL = "SELL"
        const val DEPOSIT = "DEPOSIT"
        const val WITHDRAW = "WITHDRAW"
        const val INTERNAL_DEPOSIT = "INTERNAL_DEPOSIT"
        const val INTERNAL_WITHDRAW = "INTERNAL_WITHDRAW"
    }

}
