package com.jalnevik.coincola.utils

import android.app.Application
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.coinbase.android.nativesdk.CBW_PACKAGE_NAME
import com.coinbase.android.nativesdk.CoinbaseWalletSDK
import com.coinbase.android.nativesdk.message.request.Account
import com.coinbase.android.nativesdk.message.response.ActionResult
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.nft.ApprovedWallet
import com.jalnevik.coincola.bean.nft.NFTWallet
import com.jalnevik.coincola.bean.nft.WalletEntity
import com.jalnevik.coincola.view.dialog.WalletConnectDialog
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
     * Offers the wallet apps to link (Coinbase Wallet, through its SDK). An activity that is a
     * WalletCallback hears the link until it is destroyed: onConnecting when the wallet app opens,
     * onConnected when it returns, then onApproved with the account it shared, or onError.
     */
    fun connectWallet(activity: FragmentActivity) {
        (activity as? WalletCallback)?.let { addCallback(it) }
        lateinit var client: CoinbaseWalletSDK
        // The wallet app answers with a result whose data is the SDK's response link.
        val launcher = activity.activityResultRegistry.register(
            "wallet_link", ActivityResultContracts.StartActivityForResult()
        ) { result ->
            callbacks.forEach { it.onConnected() }
            result.data?.data?.let { client.handleResponse(it) }
        }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                launcher.unregister()
                callbacks.removeIf { it === activity }
            }
        })
        val domain = Uri.parse(ActivityContentHelper.getWebBaseUrl())
        client = CoinbaseWalletSDK(domain, activity.applicationContext, activity.packageName) { intent ->
            callbacks.forEach { it.onConnecting() }
            launcher.launch(intent)
        }
        val wallets = arrayListOf(WalletEntity(CBW_PACKAGE_NAME, R.drawable.ic_wallet_coinbase, R.string.wallet_coinbase, domain))
        WalletConnectDialog.newInstance(wallets, client, ::onHandshake)
            .show(activity.supportFragmentManager, "WalletConnectDialog")
    }

    /**
     * The wallet's answer to the link request: the account it shared, or why it shared none.
     */
    private fun onHandshake(result: Result<List<ActionResult?>>, account: Account?) {
        val refused = result.getOrNull()?.filterIsInstance<ActionResult.Error>()?.firstOrNull()
        if (account != null && result.isSuccess && refused == null) {
            val wallet = ApprovedWallet(NFTWallet.COINBASE, account.address, account.networkId.toString())
            approved = wallet
            callbacks.forEach { it.onApproved(wallet) }
        } else {
            val error = result.exceptionOrNull()
                ?: IllegalStateException(refused?.message ?: app?.getString(R.string.wallet_not_linked))
            callbacks.forEach { it.onError(error) }
        }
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
