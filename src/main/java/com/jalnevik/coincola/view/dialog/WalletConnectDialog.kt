/*
 * Shows a bottom-sheet grid of wallet apps and hands the user off to the one tapped. newInstance
 * keeps the wallet list in the arguments bundle and the SDK client and callback in plain fields,
 * and initView reads the list back, fills the adapter and wires the tap handler. A tap on the
 * "org.toshi" entry starts an account-request handshake through the client. Any other installed
 * wallet is opened with a view intent carrying the entry's data, and a missing app gets a toast;
 * the dialog dismisses itself in each case.
 */
package com.jalnevik.coincola.view.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.coinbase.android.nativesdk.CoinbaseWalletSDK
import com.coinbase.android.nativesdk.message.request.Account
import com.coinbase.android.nativesdk.message.request.Web3JsonRPC
import com.coinbase.android.nativesdk.message.response.ActionResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.nft.WalletEntity
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.view.OnItemClickListener
import com.jalnevik.coincola.databinding.DialogWalletConnectBinding

class WalletConnectDialog :
    BaseBottomDialogFragment<DialogWalletConnectBinding>() {

    companion object {
        /**
         * Key for the wallet list in the arguments bundle; newInstance writes it and initView
         * reads it back.
         */
        private const val EXTRA_WALLET_LIST = "WalletList"

        fun newInstance(
            walletList: ArrayList<WalletEntity>,
            client: CoinbaseWalletSDK,
            onResponse: Function2<
                Result<List<ActionResult?>>, Account?, Unit
            >,
        ): WalletConnectDialog {
            return WalletConnectDialog().apply {
                // client and onResponse are not put in the bundle; they exist only on this
                // instance.
                this.client = client
                this.onResponse = onResponse

                arguments = Bundle().apply {
                    putParcelableArrayList(EXTRA_WALLET_LIST, walletList)
                }
            }
        }
    }

    var client: CoinbaseWalletSDK? = null
    var onResponse: Function2<
        Result<List<ActionResult?>>, Account?, Unit
    >? = null

    private lateinit var walletList: ArrayList<WalletEntity>
    private val adapter = WalletAdapter()
    /**
     * Built once per dialog and reused as the single action of every handshake started from this
     * instance.
     */
    private val requestAccount = Web3JsonRPC.RequestAccounts().action()

    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogWalletConnectBinding {
        return DialogWalletConnectBinding.inflate(inflater, container, false)
    }

    override fun initView(viewBinding: DialogWalletConnectBinding) {
        // The !! throws if the dialog was built without newInstance, because only that path stores
        // the list under EXTRA_WALLET_LIST.
        walletList = arguments?.getParcelableArrayList(EXTRA_WALLET_LIST)!!
        adapter.setData(walletList)

        adapter.setOnItemClickListener(object : OnItemClickListener {

            override fun onItemClick(view: View, position: Int) {
                val item = walletList[position]
                // The package manager returns null when no launchable app with this package is
                // installed, which sends control to the toast branch below.
                val intent = requireContext().packageManager.getLaunchIntentForPackage(item.packageName)
                if (intent != null) {
                    if (item.packageName == "org.toshi") {
                        // The safe call skips both the handshake and the !! check when client is
                        // null; otherwise onResponse must already be set or this throws.
                        client?.initiateHandshake(listOf(requestAccount), onResponse!!)
                    } else {
                        try {
                            intent.setAction(Intent.ACTION_VIEW)
                            // ANDing with the inverse drops only the new-task bit and keeps every
                            // other flag the launch intent carried.
                            if (intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK > 0) {
                                intent.flags = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
                            }
                            intent.setData(item.intentData)
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }
                } else {
                    if (requireActivity() is BaseActivity) {
                        (requireActivity() as BaseActivity).showToast(getString(R.string.wallet_not_install_toast))
                    }
                }

                dismiss()
            }
        })

        // Lays the wallets out three to a row.
        viewBinding.recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        viewBinding.recyclerView.adapter = adapter

        viewBinding.closeButton.setOnClickListener { view ->
            dismiss()
        }
    }

}
