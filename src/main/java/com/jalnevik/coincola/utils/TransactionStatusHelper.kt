package com.jalnevik.coincola.utils

import androidx.annotation.StringRes
import com.jalnevik.coincola.R

/**
 * The words for an NFT transfer's status. A transfer that went through is named by its type.
 */
object TransactionStatusHelper {

    @StringRes
    @JvmStatic
    fun getStatusStringRes(status: String?, type: String?): Int = when (status) {
        "MINTING" -> R.string.nft_status_minting
        "PENDING", "PROCESSING", "CONFIRMING" -> R.string.nft_status_confirming
        "FAILED" -> R.string.nft_status_failed
        else -> when (type) {
            "WITHDRAW" -> R.string.nft_status_withdrawn
            "DEPOSIT" -> R.string.nft_status_deposited
            "MINT" -> R.string.nft_status_minted
            else -> R.string.nft_status_completed
        }
    }
}
