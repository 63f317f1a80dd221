package com.jalnevik.coincola.utils

import android.app.Application
import com.jalnevik.coincola.bean.nft.ApprovedWallet
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The connection to an outside wallet app, for sending NFTs to the user's own address. The wallet
 * the user approved is kept for the app's run; the callbacks hear its changes.
 */
object WalletManager {

    private var app: Application? = null

    @Volatile
    private var approved: ApprovedWallet? = null

    private val callbacks = CopyOnWriteArrayList<WalletCallback>()

    fun initialize(app: Application) {
        this.app = app
    }

    /**
     * The wallet the user approved, or null while none is connected.
     */
    fun approvedWallet(): ApprovedWallet? = approved

    fun addCallback(callback: WalletCallback) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    /**
     * Forgets the approved wallet and tells the callbacks.
     */
    fun disconnect() {
        approved = null
        callbacks.forEach { it.onDisconnected() }
    }

    /**
     * Forgets the approved wallet and the callbacks, for a new connection from scratch.
     */
    fun reset() {
        approved = null
        callbacks.clear()
    }
}
