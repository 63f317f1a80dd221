/*
 * Shows the details of one wallet transfer: a deposit or withdrawal, either external (on-chain) or
 * internal. The screen first renders the transfer passed in the launching Intent, then asks the
 * server for a fresh copy and renders again when it arrives. Rendering always clears the container
 * and inflates one of two detail layouts, chosen by transfer_type. Withdrawals that are still
 * pending or confirming can be cancelled, and a cancel that succeeds marks the item CANCELLED
 * locally and renders again. Rejected external transfers show a button that opens customer support
 * instead.
 */
package com.jalnevik.coincola.ui.wallet

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.bean.wallet.TransferHistoryItemBean
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.ui.wallet.adapter.TransferHistoryItemAdapter
import com.jalnevik.coincola.utils.TradeTypeConverter
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.pop.AlertPopup
import com.jalnevik.coincola.sdk.EventTracker2
import com.ixsafen.android.sdk.capture.utils.isNotNullOrEmpty
import com.jalnevik.coincola.databinding.ExternalTransferDetailBinding
import com.jalnevik.coincola.databinding.InternalTransferDetailBinding
import com.jalnevik.coincola.databinding.TransferHistoryDetailsBinding
import kotlinx.coroutines.launch
import com.jalnevik.coincola.R
import kotlin.text.toBigDecimalOrNull

/**
 * Holds the transfer and its asset type in lateinit fields, which onCreate fills before any
 * rendering or request can read them.
 */
class TransferHistoryDetailsActivity : BaseBindingActivityKT<TransferHistoryDetailsBinding>() {

    companion object {

        /**
         * Intent extra keys. They are private, so callers must build the Intent through newIntent
         * to get matching keys.
         */
        private const val EXTRA_TRANSFER_HISTORY_ITEM = "transfer_history_item"
        private const val EXTRA_ASSET_TYPE = "asset_type"

        /**
         * Builds the launch Intent. The bean is stored as a Parcelable extra, because onCreate
         * reads it back with getParcelableExtra.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            transferHistoryItem: TransferHistoryItemBean,
            assetType: String
        ) = Intent(context, TransferHistoryDetailsActivity::class.java).apply {
            putExtra(EXTRA_TRANSFER_HISTORY_ITEM, transferHistoryItem)
            putExtra(EXTRA_ASSET_TYPE, assetType)
        }

    }

    /**
     * The transfer being shown. It is replaced by the server response and by the locally cancelled
     * copy, and every bind method reads it again on each render.
     */
    private lateinit var transferHistoryItem: TransferHistoryItemBean

    /**
     * Asset type passed by the caller. It is sent with the detail request and decides which cancel
     * endpoint is used.
     */
    private lateinit var assetType: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the extra is missing, so this screen can only be started through
        // newIntent with a non-null bean and asset type.
        transferHistoryItem = intent.getParcelableExtra(EXTRA_TRANSFER_HISTORY_ITEM)!!
        assetType = intent.getStringExtra(EXTRA_ASSET_TYPE)!!

        // Renders the passed-in item right away, so the screen has content while the network
        // request below is still running.
        updateViews()
        requestTransferDetail()
    }

    /**
     * Fetches the latest detail for this transfer and renders it again. The coroutine runs in
     * lifecycleScope, so it is cancelled when the activity is destroyed.
     */
    private fun requestTransferDetail() {
        lifecycleScope.launch {
            // The lookup uses the asset type together with the item's currency, id and token type,
            // so the item passed in must already carry these fields.
            val result = RetrofitClient.instance.request {
                getTransferDetail(
                    assetType,
                    transferHistoryItem.crypto_currency,
                    transferHistoryItem.id,
                    transferHistoryItem.token_type
                )
            }
            // A null result or a failure leaves the first render in place. Only a success replaces
            // the item and rebuilds the views.
            result?.onSuccess {
                transferHistoryItem = it
                updateViews()
            }
        }
    }

    /**
     * Re-entrant renderer, called from onCreate, after the detail request and after a cancel. It
     * picks the title and the layout family from transfer_type.
     */
    private fun updateViews() {
        // Clearing first keeps repeated renders from stacking detail layouts on top of each other
        // in the container.
        binding.rlLayout.removeAllViews()
        // Any other transfer_type adds nothing and leaves the title unset, so the screen shows an
        // empty container.
        when (transferHistoryItem.transfer_type) {
            "EXTERNAL_DEPOSIT" -> {
                binding.navigationBar.setTextCenter(getString(R.string.wallet_transfer_history_details_deposit))
                bindExternalDetails()
            }
            "EXTERNAL_WITHDRAW" -> {
                binding.navigationBar.setTextCenter(getString(R.string.wallet_transfer_history_details_withdraw))
                bindExternalDetails()
            }
            "INTERNAL_DEPOSIT" -> {
                binding.navigationBar.setTextCenter(getString(R.string.wallet_transfer_history_details_deposit))
                bindInternalDetails()
            }
            "INTERNAL_WITHDRAW" -> {
                binding.navigationBar.setTextCenter(getString(R.string.wallet_transfer_history_details_withdraw))
                bindInternalDetails()
            }
        }
    }

    /**
     * Builds the external-transfer layout in two passes. The first pass switches on status and
     * sets the status label, icon, amount colour and sign, and the action button. The second pass
     * switches on type and sets the type label, address title and the fee, remark and time rows.
     * After that come the txid row, address, network, click handlers and the history list.
     */
    @SuppressLint("SetTextI18n")
    private fun bindExternalDetails() {
        // Inflated with attachToRoot false so it can be added to rlLayout explicitly at the end of
        // this method.
        val layoutBinding = ExternalTransferDetailBinding.inflate(layoutInflater, binding.root, false)
        // Statuses other than the four named ones, including null, fall through to the pending
        // branch below.
        when (transferHistoryItem.status) {
            "CANCELLED" -> {
                layoutBinding.tvStatus.setText(R.string.wallet_transfer_status_canceled)
                layoutBinding.tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.transfer_canceled,
                    0,
                    0,
                    0
                )
                layoutBinding.tvNumber.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_light_green
                    )
                )
                // Cancelled and rejected amounts get no plus or minus sign. For example, quantity
                // "0.5" of BTC shows as "0.5 BTC".
                layoutBinding.btnAction.isVisible = false
                layoutBinding.tvNumber.text =
                    "${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
            }
            "SUCCEEDED" -> {
                layoutBinding.tvStatus.setText(R.string.wallet_transfer_status_completed)
                layoutBinding.tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.transfer_success,
                    0,
                    0,
                    0
                )
                layoutBinding.tvNumber.setTextColor(ContextCompat.getColor(this, R.color.text_black))
                layoutBinding.btnAction.isVisible = false
                // A completed deposit shows "+0.5 BTC" and a completed withdrawal shows "-0.5
                // BTC".
                layoutBinding.tvNumber.text =
                    if (transferHistoryItem.transfer_type == "EXTERNAL_DEPOSIT") {
                        "+${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
                    } else {
                        "-${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
                    }
            }
            "REJECTED" -> {
                layoutBinding.tvStatus.setText(R.string.wallet_transfer_status_rejected)
                layoutBinding.tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.transfer_failure,
                    0,
                    0,
                    0
                )
                layoutBinding.tvNumber.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_light_green
                    )
                )
                // Rejected transfers reuse the action button as a support shortcut. The label,
                // icon and click handler are all replaced here.
                layoutBinding.btnAction.isVisible = true
                layoutBinding.tvCancelWithdrawal.setText(R.string.contact_customer_support)
                layoutBinding.tvCancelWithdrawal.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_customer_service_grey,
                    0,
                    0,
                    0
                )
                layoutBinding.btnAction.setOnClickListener {
                    contactCustomerService()
                }
                layoutBinding.tvNumber.text = "${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
            }
            "CONFIRMING" -> {
                layoutBinding.tvStatus.setText(R.string.wallet_transfer_status_confirming)
                layoutBinding.tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.transfer_processing,
                    0,
                    0,
                    0
                )
                layoutBinding.tvNumber.setTextColor(ContextCompat.getColor(this, R.color.text_black))
                // Only an outgoing external transfer can be cancelled, so deposits keep the button
                // hidden while confirming.
                if (transferHistoryItem.transfer_type == "EXTERNAL_WITHDRAW") {
                    layoutBinding.btnAction.isVisible = true
                } else {
                    layoutBinding.btnAction.isVisible = false
                }
                layoutBinding.tvCancelWithdrawal.setText(R.string.wallet_transfer_cancel_withdrawal)
                // Clears any icon left over from the support variant, because the same view holds
                // both variants.
                layoutBinding.tvCancelWithdrawal.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                // The handler is attached even when the button is hidden. It fires only when the
                // button is visible.
                layoutBinding.btnAction.setOnClickListener {
                    cancelTransaction()
                    EventTracker2.track("cancel_withdrawal")
                }
                layoutBinding.tvNumber.text =
                    if (transferHistoryItem.transfer_type == "EXTERNAL_DEPOSIT") {
                        "+${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
                    } else {
                        "-${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
                    }
            }
            else -> {
                // Covers every status not matched above, including pending ones, with the same
                // cancel-button rules as CONFIRMING.
                layoutBinding.tvStatus.setText(R.string.wallet_transfer_status_pending)
                layoutBinding.tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.transfer_processing,
                    0,
                    0,
                    0
                )
                layoutBinding.tvNumber.setTextColor(ContextCompat.getColor(this, R.color.text_black))
                if (transferHistoryItem.transfer_type == "EXTERNAL_WITHDRAW") {
                    layoutBinding.btnAction.isVisible = true
                } else {
                    layoutBinding.btnAction.isVisible = false
                }
                layoutBinding.tvCancelWithdrawal.setText(R.string.wallet_transfer_cancel_withdrawal)
                layoutBinding.tvCancelWithdrawal.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                layoutBinding.btnAction.setOnClickListener {
                    cancelTransaction()
                    EventTracker2.track("cancel_withdrawal")
                }
                layoutBinding.tvNumber.text =
                    if (transferHistoryItem.transfer_type == "EXTERNAL_DEPOSIT") {
                        "+${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
                    } else {
                        "-${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
                    }
            }
        }

        // Only the two external types are matched here. updateViews only calls this method for
        // those two types, so the rows below are always configured.
        when (transferHistoryItem.transfer_type) {
            "EXTERNAL_DEPOSIT" -> {
                layoutBinding.tvTransferType.setText(R.string.wallet_transfer_type_external_deposit)
                layoutBinding.tvAddressTitle.setText(R.string.wallet_transfer_history_details_deposit_address)

                // A deposit shows its time only once it has SUCCEEDED. In any other status the
                // time shows "--".
                if (transferHistoryItem.status == "SUCCEEDED") {
                    layoutBinding.tvTimeValue.text =
                        TimeUtil.format(transferHistoryItem.created, "yyyy-MM-dd HH:mm")
                } else {
                    layoutBinding.tvTimeValue.text = "--"
                }

                layoutBinding.tvFee.isVisible = false
                layoutBinding.tvFeeValue.isVisible = false
                layoutBinding.tvRemark.isVisible = false
                layoutBinding.tvRemarkValue.isVisible = false
                layoutBinding.tvTime.isVisible = true
                layoutBinding.tvTimeValue.isVisible = true
            }
            "EXTERNAL_WITHDRAW" -> {
                layoutBinding.tvTransferType.setText(R.string.wallet_transfer_type_external_withdraw)
                layoutBinding.tvAddressTitle.setText(R.string.wallet_transfer_history_details_withdraw_address)

                // Normalises the fee string. For example, "0.00050" becomes "0.0005", and "10.00"
                // becomes "10" through toPlainString, which avoids the "1E+1" that
                // stripTrailingZeros alone would give. A null or non-numeric fee gives null, and
                // the row then falls back to "0".
                val fee = transferHistoryItem.fee?.toBigDecimalOrNull()?.stripTrailingZeros()
                    ?.toPlainString()
                layoutBinding.tvFeeValue.text =
                    "${fee ?: "0"} ${transferHistoryItem.crypto_currency}"
                // The remark label and its value are shown or hidden together, so an empty remark
                // leaves no blank row.
                if (transferHistoryItem.remark.isNotNullOrEmpty()) {
                    layoutBinding.tvRemark.isVisible = true
                    layoutBinding.tvRemarkValue.isVisible = true
                    layoutBinding.tvRemarkValue.text = transferHistoryItem.remark
                } else {
                    layoutBinding.tvRemark.isVisible = false
                    layoutBinding.tvRemarkValue.isVisible = false
                }
                layoutBinding.tvFee.isVisible = true
                layoutBinding.tvFeeValue.isVisible = true
                // Withdrawals hide the time row and show the fee row instead. Deposits do the
                // reverse.
                layoutBinding.tvTime.isVisible = false
                layoutBinding.tvTimeValue.isVisible = false
            }
        }

        // The txid label, value and copy icon are shown together, and only when a txid is present.
        if (transferHistoryItem.txid.isNotNullOrEmpty()) {
            layoutBinding.tvTxid.isVisible = true
            layoutBinding.tvTxidValue.isVisible = true
            layoutBinding.tvTxidValue.text = transferHistoryItem.txid
            layoutBinding.ivCopyTixd.isVisible = true
        } else {
            layoutBinding.tvTxid.isVisible = false
            layoutBinding.tvTxidValue.isVisible = false
            layoutBinding.ivCopyTixd.isVisible = false
        }
        layoutBinding.tvAddress.text = transferHistoryItem.address
        layoutBinding.tvNetwork.text = transferHistoryItem.crypto_currency_network
        // Tapping the address copies it to the clipboard.
        layoutBinding.tvAddress.setOnClickListener {
            copyWalletAddress()
        }

        // The underline is OR-ed into the existing paint flags so that other flags stay set, which
        // marks the txid as a link.
        layoutBinding.tvTxidValue.paintFlags =
            layoutBinding.tvTxidValue.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        layoutBinding.tvTxidValue.setOnClickListener {
            val cryptoCurrency = transferHistoryItem.crypto_currency
            // The explorer URL is the remote-config base for this currency and token type with the
            // txid appended directly, so the base is expected to end where the txid begins.
            val txExplorerUrl = AppConfig.instance.remoteConfig.getTxExplorerUrl(
                transferHistoryItem.crypto_currency,
                transferHistoryItem.token_type
            ) + transferHistoryItem.txid
            val webIntent = WebActivity.newIntent(this, cryptoCurrency, txExplorerUrl)
            binding.root.context.startActivity(webIntent)
        }
        // Tapping the txid label shows an explanatory popup anchored to that label.
        layoutBinding.tvTxid.setOnClickListener {
            AlertPopup.show(
                this,
                layoutBinding.tvTxid,
                binding.root.context.getString(R.string.warm_tips),
                getString(R.string.wallet_transfer_txid_explain),
                -10
            )
        }
        // Copies the raw txid. If no clipboard service is returned, nothing happens and no toast
        // is shown.
        layoutBinding.ivCopyTixd.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(null, transferHistoryItem.txid))
                showToast(resources.getString(R.string.copied_to_clipboard))
            }
        }
        layoutBinding.rvHistory.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL,
            false
        )
        // The history list adapter receives the whole current item. Each render creates a new
        // adapter with the latest data.
        layoutBinding.rvHistory.adapter = TransferHistoryItemAdapter(transferHistoryItem)
        binding.rlLayout.addView(layoutBinding.root)
    }

    /**
     * Builds the internal-transfer layout. It has the same status and type passes as the external
     * layout, but no action button, no txid row and no history list.
     */
    @SuppressLint("SetTextI18n")
    private fun bindInternalDetails() {
        val layoutBinding = InternalTransferDetailBinding.inflate(layoutInflater, binding.root, false)
        // As in the external layout, unknown or null statuses use the pending branch. Internal
        // transfers offer no cancel or support action in any status.
        when (transferHistoryItem.status) {
            "CANCELLED" -> {
                layoutBinding.tvStatus.setText(R.string.wallet_transfer_status_canceled)
                layoutBinding.tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.transfer_canceled,
                    0,
                    0,
                    0
                )
                layoutBinding.tvAmount.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_light_green
                    )
                )
                layoutBinding.tvAmount.text =
                    "${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
            }
            "SUCCEEDED" -> {
                layoutBinding.tvStatus.setText(R.string.wallet_transfer_status_completed)
                layoutBinding.tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.transfer_success,
                    0,
                    0,
                    0
                )
                layoutBinding.tvAmount.setTextColor(ContextCompat.getColor(this, R.color.text_black))
                // Completed internal deposits show a plus sign, and every other type shows a minus
                // sign. For example, an internal withdrawal of 2 USDT shows "-2 USDT".
                layoutBinding.tvAmount.text = if (transferHistoryItem.transfer_type == "INTERNAL_DEPOSIT") {
                    "+${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
                } else {
                    "-${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
                }
            }
            "REJECTED" -> {
                layoutBinding.tvStatus.setText(R.string.wallet_transfer_status_rejected)
                layoutBinding.tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.transfer_failure,
                    0,
                    0,
                    0
                )
                layoutBinding.tvAmount.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_light_green
                    )
                )
                layoutBinding.tvAmount.text =
                    "${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
            }
            else -> {
                layoutBinding.tvStatus.setText(R.string.wallet_transfer_status_pending)
                layoutBinding.tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.transfer_processing,
                    0,
                    0,
                    0
                )
                layoutBinding.tvAmount.setTextColor(ContextCompat.getColor(this, R.color.text_black))
                layoutBinding.tvAmount.text = if (transferHistoryItem.transfer_type == "INTERNAL_DEPOSIT") {
                    "+${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
                } else {
                    "-${transferHistoryItem.quantity} ${transferHistoryItem.crypto_currency}"
                }
            }
        }
        when (transferHistoryItem.transfer_type) {
            "INTERNAL_DEPOSIT" -> {
                layoutBinding.tvTransferType.setText(R.string.wallet_transfer_type_internal_deposit)
                layoutBinding.tvAddressTitle.setText(R.string.wallet_transfer_history_details_deposit_address)
                // Unlike external deposits, an internal deposit shows its creation time whatever
                // its status is.
                layoutBinding.tvTimeValue.text =
                    TimeUtil.format(transferHistoryItem.created, "yyyy-MM-dd HH:mm")
                layoutBinding.tvFee.isVisible = false
                layoutBinding.tvFeeValue.isVisible = false
                layoutBinding.tvRemark.isVisible = false
                layoutBinding.tvRemarkValue.isVisible = false
                layoutBinding.tvTime.isVisible = true
                layoutBinding.tvTimeValue.isVisible = true
            }
            "INTERNAL_WITHDRAW" -> {
                layoutBinding.tvTransferType.setText(R.string.wallet_transfer_type_internal_withdraw)
                layoutBinding.tvAddressTitle.setText(R.string.wallet_transfer_history_details_withdraw_address)
                // The fee is shown as received with only a null fallback to "0". It gets no
                // numeric normalisation here.
                layoutBinding.tvFeeValue.text =
                    "${transferHistoryItem.fee ?: "0"} ${transferHistoryItem.crypto_currency}"

                if (transferHistoryItem.remark.isNotNullOrEmpty()) {
                    layoutBinding.tvRemark.isVisible = true
                    layoutBinding.tvRemarkValue.isVisible = true
                    layoutBinding.tvRemarkValue.text = transferHistoryItem.remark
                } else {
                    layoutBinding.tvRemark.isVisible = false
                    layoutBinding.tvRemarkValue.isVisible = false
                }
                layoutBinding.tvFee.isVisible = true
                layoutBinding.tvFeeValue.isVisible = true
                layoutBinding.tvTime.isVisible = false
                layoutBinding.tvTimeValue.isVisible = false
            }
        }
        layoutBinding.tvAddress.text = transferHistoryItem.address
        layoutBinding.tvNetwork.text = transferHistoryItem.crypto_currency_network
        // Tapping the address copies it, the same way as in the external layout.
        layoutBinding.tvAddress.setOnClickListener {
            copyInternalAddress()
        }
        binding.rlLayout.addView(layoutBinding.root)
    }

    /**
     * Puts the current transfer's address on the clipboard with no label. A toast confirms the
     * copy, and if no clipboard service is returned it does nothing.
     */
    private fun copyWalletAddress() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
        if (clipboard != null) {
            val clip = ClipData.newPlainText(null, transferHistoryItem.address)
            clipboard.setPrimaryClip(clip)
            showToast(resources.getString(R.string.copied_to_clipboard))
        }
    }

    /**
     * Same copy behaviour as copyWalletAddress. It is used by the internal layout.
     */
    private fun copyInternalAddress() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
        if (clipboard != null) {
            val clip = ClipData.newPlainText(null, transferHistoryItem.address)
            clipboard.setPrimaryClip(clip)
            showToast(resources.getString(R.string.copied_to_clipboard))
        }
    }

    /**
     * Sends the cancel request for the current withdrawal while a loading dialog is shown. On
     * success it marks the item CANCELLED and renders again. On failure it hides the dialog and
     * shows the error message.
     */
    private fun cancelTransaction() {
        lifecycleScope.launch {
            showLoadingDialog()
            // trade type 1 cancels through the OTC endpoint, anything else through the exchange endpoint
            val result = if (TradeTypeConverter.toTradeType(assetType) == 1) {
                RetrofitClient.instance.request {
                    cancelOtcOutgoingTransaction(
                        transferHistoryItem.id,
                        transferHistoryItem.crypto_currency,
                        transferHistoryItem.token_type
                    )
                }
            } else {
                RetrofitClient.instance.request {
                    cancelExchangeOutgoingTransaction(
                        transferHistoryItem.id,
                        transferHistoryItem.crypto_currency,
                        transferHistoryItem.token_type
                    )
                }
            }
            // On success the status is set locally from a copy rather than fetched again. The new
            // render then shows the cancelled state and hides the cancel button.
            result?.onSuccess {
                dismissLoadingDialog()
                showToast(getString(R.string.withdraw_canceled))
                // update transfer item status and update views
                transferHistoryItem = transferHistoryItem.copy(
                    status = "CANCELLED"
                )
                updateViews()
            }?.onFailure {
                dismissLoadingDialog()
                // Shows the failure's own message text as the toast.
                showToast(it.message)
            }
        }
    }

    /**
     * Opens the fixed customer-support route through UrlRouter. It is used only by the rejected
     * external-transfer button.
     */
    private fun contactCustomerService() {
        val bestAssistChat = "cc://app.example/customerService"
        UrlRouter.open(this, bestAssistChat)
    }

}
