package com.jalnevik.coincola.utils

import com.jalnevik.coincola.bean.nft.ApprovedWallet

/**
 * Hears the connection to an outside wallet app (WalletManager).
 */
interface WalletCallback {
    fun onConnecting()
    fun onConnected()
    fun onDisconnected()
    fun onApproved(approvedWallet: ApprovedWallet)
    fun onError(throwable: Throwable)
}
