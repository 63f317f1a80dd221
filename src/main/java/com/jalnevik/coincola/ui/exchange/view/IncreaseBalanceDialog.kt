package com.jalnevik.coincola.ui.exchange.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.dialog.BaseBottomDialogFragment
import com.jalnevik.coincola.databinding.DialogIncreaseBalanceBinding
import kotlin.jvm.JvmStatic

/**
 * 入金弹框
 *
 */
class IncreaseBalanceDialog : BaseBottomDialogFragment<DialogIncreaseBalanceBinding>() {

    /**
     * Set from the arguments in onCreate; the `!!` there throws when the key is missing, so the
     * dialog cannot run without it.
     */
    private lateinit var cryptoCurrency : String
    private var isMargin = false
    private var symbol : String? = null

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cryptoCurrency = requireArguments().getString(EXTRA_CRYPTO_CURRENCY)!!
        isMargin = requireArguments().getBoolean(EXTRA_IS_MARGIN, false)
        // Null unless the caller passed a symbol; the margin branches of both click handlers
        // dereference it with `!!`, so margin mode needs one.
        symbol = requireArguments().getString(EXTRA_SYMBOL)
    }
    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogIncreaseBalanceBinding {
        return DialogIncreaseBalanceBinding.inflate(inflater, container, false)
    }

    override fun initView(binding: DialogIncreaseBalanceBinding) {
        binding.tvTitle.setText(getString(R.string.exchange_increase_dialog_title, cryptoCurrency))

        binding.tvDeposit.text = getString(R.string.exchange_increase_dialog_deposit, cryptoCurrency)

        // Margin mode shows only the transfer button. Otherwise deposit always shows, while
        // trading and transfer show only when the currency is in the remote OTC symbol list; for a
        // currency not in that list only deposit remains.
        if (isMargin) {
            binding.btnDeposit.visibility = View.GONE
            binding.btnTrading.visibility = View.GONE
            binding.btnTransfer.visibility = View.VISIBLE
        } else {
            binding.btnDeposit.visibility = View.VISIBLE
            val cryptoCurrencyList = AppConfig.instance.remoteConfig.getOtcSymbols()
            if (cryptoCurrencyList.contains(cryptoCurrency)) {
                binding.btnTrading.visibility = View.VISIBLE
                binding.btnTransfer.visibility = View.VISIBLE
            } else {
                binding.btnTrading.visibility = View.GONE
                binding.btnTransfer.visibility = View.GONE
            }
        }

        // Margin passes the symbol with "MARGIN" and 0; the other path passes the currency with
        // "EXCHANGE" and 1.
        binding.btnDeposit.setOnClickListener {
            dismiss()
            val intent : Intent
            if (isMargin) {
                intent = WalletOperatorActivity.newIntentWithSymbol(requireContext(), symbol!!, "MARGIN", 0)
            } else {
                intent = WalletOperatorActivity.newIntentWithSymbol(requireContext(), cryptoCurrency, "EXCHANGE",1)
            }
            ActivityNavigator.start(requireContext(), intent)
        }

        binding.tvTransfer.text = getString(R.string.exchange_increase_dialog_transfer, cryptoCurrency)
        // Same routing as deposit, except the non-margin path passes 3 instead of 1.
        binding.btnTransfer.setOnClickListener {
            dismiss()
            val intent : Intent
            if (isMargin) {
                intent = WalletOperatorActivity.newIntentWithSymbol(requireContext(), symbol!!, "MARGIN", 0)
            } else {
                intent = WalletOperatorActivity.newIntentWithSymbol(requireContext(), cryptoCurrency, "EXCHANGE",3)
            }
            ActivityNavigator.start(requireContext(), intent)
        }

        binding.tvP2p.text = getString(R.string.exchange_increase_dialog_p2p)
        binding.btnTrading.setOnClickListener {
            dismiss()
            val uri = Uri.Builder()
                .scheme("cc")
                .authority("exchange-app.example")
                .path("/otc")
                .appendQueryParameter("crypto_currency", cryptoCurrency)
                .appendQueryParameter("ad_type", "SELL")
                .build()
            UrlRouter.open(requireContext(), uri.toString())
        }
    }

    companion object {
        private const val TAG = "IncreaseBalanceDialog"
        private const val EXTRA_CRYPTO_CURRENCY = "crypto_currency"
        private const val EXTRA_IS_MARGIN = "is_margin"
        private const val EXTRA_SYMBOL = "symbol"

        /**
         * Looks up an existing dialog by tag before making one. Only a new instance receives the
         * given arguments. A found instance that is not added is shown again with the arguments it
         * already holds, and one already added is returned untouched.
         */
        @JvmStatic
        fun show(
            fragmentManager: FragmentManager,
            cryptoCurrency: String,
            isMargin: Boolean = false,
            symbol: String? = null
        ): IncreaseBalanceDialog {
            var fragment =
                fragmentManager.findFragmentByTag(TAG) as? IncreaseBalanceDialog
            if (fragment == null) {
                fragment = IncreaseBalanceDialog()
                val args = Bundle()
                args.putString(EXTRA_CRYPTO_CURRENCY, cryptoCurrency)
                args.putBoolean(EXTRA_IS_MARGIN, isMargin)
                // Leaving the key out makes getString in onCreate return null for symbol.
                if (symbol != null) {
                    args.putString(EXTRA_SYMBOL, symbol)
                }
                fragment.arguments = args
                fragment.show(fragmentManager, TAG)
            } else if (!fragment.isAdded) {
                fragment.show(fragmentManager, TAG)
            }
            return fragment
        }
    }
}
