/*
 * Holds string codes for wallet kinds as companion constants, with OTHER covering wallets not
 * listed.
 */
package com.jalnevik.coincola.bean.nft

@Retention(AnnotationRetention.SOURCE)
annotation class NFTWallet {
    companion object {
        const val METAMASK = "METAMASK"
        const val COINBASE = "COINBASE"
        const val TRUST_WALLET = "TRUST_WALLET"
        const val OTHER = "OTHER"
    }
}
