/*
 * Holds four NFT status codes as companion string constants, each equal to its own name.
 */
package com.jalnevik.coincola.bean.nft

@Retention(AnnotationRetention.SOURCE)
annotation class NFTStatus {
    companion object {
        const val MINTING = "MINTING"
        const val MINTED = "MINTED"
        const val CONFIRMING = "CONFIRMING"
        const val SUCCEED = "SUCCEED"
    }
}
