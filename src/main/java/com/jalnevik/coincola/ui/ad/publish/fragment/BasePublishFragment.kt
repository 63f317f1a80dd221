/*
 * Shows or hides an insufficient-balance warning shared by the ad-publishing step fragments.
 * Thresholds come from the activity-scoped PublishContainerViewModel, are chosen by payment type
 * (gift card or general), crypto currency and trade type, and are compared with the available
 * balance of the matching asset account. updateWarningView does this in a coroutine after fetching
 * assets afresh, and re-runs whenever the thresholds change or the wallet screen returns.
 * checkBalance does it at once from stored assets and returns a code to its caller. Subclasses
 * supply the currency, trade type, payment type and warning view, and tvWarning must be assigned
 * in onViewCreated before either check runs.
 */
package com.jalnevik.coincola.ui.ad.publish.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AccountThresholdsResponse
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.repository.wallet.AssetDataStore
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseBindingFragment
import com.jalnevik.coincola.ui.ad.publish.BasePublishActivity
import com.jalnevik.coincola.ui.ad.publish.vm.PublishContainerViewModel
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import session.UserSession
import java.math.BigDecimal
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class BasePublishFragment<VB : ViewBinding> : BaseBindingFragment<VB>(), AdPublishSteps {

    /**
     * Scoped to the activity, so every step fragment in the same activity shares one instance and
     * one accountThresholds value.
     */
    protected val publishContainerViewModel: PublishContainerViewModel by lazy {
        ViewModelProvider(requireActivity())
            .get(PublishContainerViewModel::class.java)
    }

    abstract fun getCryptoCurrency(): String?

    abstract fun getWarningTextView(): TextView

    /**
     * Matched against each threshold entry's trade_type.
     */
    abstract fun getAdvertisementPaymentType(): String

    /**
     * Only the exact value "GIFT_CARD" selects the gift card thresholds; any other value selects
     * the general thresholds.
     */
    abstract fun getAdPaymentType(): String

    /**
     * Assigned in onViewCreated; checkBalance and updateWarningView both write to it, so calling
     * either one earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var tvWarning: TextView

    @Inject
    lateinit var assetDataStore: AssetDataStore

    /**
     * Holds the latest warning computation so that a newer call can cancel it before starting its
     * own.
     */
    private var warningJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvWarning = getWarningTextView()

        // Tapping the warning opens the wallet screen for the current currency, and the launcher
        // re-checks the warning on return because the balance may have changed.
        tvWarning.setOnClickListener {
            walletOperatorLauncher.launch(getCryptoCurrency()?.let {
                WalletOperatorActivity.newIntentWithSymbol(requireContext(), it, "OTC", 0)
            })
            EventTracker.track("insufficient_balance _deposit")
        }

        // Each new thresholds value re-checks the warning; observing with viewLifecycleOwner stops
        // the updates once the view is destroyed.
        publishContainerViewModel.accountThresholds.observe(viewLifecycleOwner) {
            updateWarningView()
        }
    }

    /**
     * Shows the insufficient balance warning when the available balance is below the threshold.
     * Returns 401021 in that case, otherwise 0.
     */
    protected fun checkBalance(): Int {
        val thresholdsResponse = publishContainerViewModel.accountThresholds.value
        val cryptoCurrency = getCryptoCurrency()
        val tradeType = getAdvertisementPaymentType()
        val paymentType = getAdPaymentType()
        // When data is missing, the warning is hidden and 0 is returned, so a caller is not
        // stopped by a missing threshold.
        if (thresholdsResponse == null || cryptoCurrency == null) {
            tvWarning.isVisible = false
            return 0
        }

        val thresholds = if (paymentType == "GIFT_CARD") {
            thresholdsResponse.gift_card_account_thresholds
        } else {
            thresholdsResponse.general_account_thresholds
        }
        // An entry must match both currency and trade type; if several match, the first one wins.
        val pair = thresholds.firstOrNull {
            it.crypto_currency == cryptoCurrency && it.trade_type == tradeType
        }?.threshold ?: run {
            tvWarning.isVisible = false
            return 0
        }
        // The list the wizard loaded last (as the warning reads it) is preferred; session assets,
        // from sign-in, are the fallback.
        val assetAccount = (requireActivity() as BasePublishActivity<*>).assetDataStore.assets?.accounts?.firstOrNull { TextUtils.equals(it.cryptoCurrency, cryptoCurrency) }
            ?: UserSession.getInstance().getAssets().firstOrNull { TextUtils.equals(it.cryptoCurrency, cryptoCurrency) }
        // A missing account counts as a zero balance, so any positive threshold shows the warning.
        val assetBalance = if (assetAccount != null) assetAccount.available else "0"

        // Compared as BigDecimal values, so "0.0050" and "0.005" are equal; a balance of 0.004
        // against a threshold of 0.005 shows the warning.
        if (BigDecimal(assetBalance) < BigDecimal(pair)) {
            // Drops the alpha byte: 0xFF1E88E5 and 0xFFFFFF gives 0x1E88E5, formatted as "#1E88E5"
            // for use in the HTML string resource.
            val colorString = String.format(
                "#%06X",
                0xFFFFFF and ContextCompat.getColor(requireContext(), R.color.blue_primary)
            )
            // The threshold string is joined to the currency as given, for example "100" and
            // "USDT" give "100USDT".
            val text = getString(R.string.wallet_balance_not_enough_for_ad, pair + cryptoCurrency, colorString)
            tvWarning.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            tvWarning.isVisible = true
            tvWarning.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_warning_red),
                null, null, null
            )
            tvWarning.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red_3))

            // Any non-zero result means a shortfall, and 0 means none.
            return 401021
        }
        tvWarning.isVisible = false
        return 0
    }

    /**
     * Registered as a property initializer so that it exists before the fragment starts, as the
     * Activity Result API requires.
     */
    private val walletOperatorLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            updateWarningView()
        }

    /**
     * Returns the warning text, or null when there is no matching threshold, no readable balance,
     * or enough balance; it suspends while fetchAssets runs.
     */
    private suspend fun getThresholds(
        cryptoCurrency: String?,
        adType: String?,
        adPaymentType: String?,
        accountThresholdsResponse: AccountThresholdsResponse,
    ): CharSequence? {
        val thresholds = if (adPaymentType == "GIFT_CARD") {
            accountThresholdsResponse.gift_card_account_thresholds
        } else {
            accountThresholdsResponse.general_account_thresholds
        }
        val threshold = thresholds.firstOrNull {
            it.crypto_currency == cryptoCurrency && it.trade_type == adType
        }?.threshold?.toBigDecimalOrNull() ?: return null

        // The asset list, loaded afresh, is preferred, and session assets are the fallback. If
        // neither yields a parseable balance, no warning is shown.
        val balance = (requireActivity() as BasePublishActivity<*>).assetDataStore.fetchAssets().accounts.firstOrNull {
            it.cryptoCurrency == cryptoCurrency
        }?.available?.toBigDecimalOrNull()
            ?:
            (UserSession.getInstance().getAssets().firstOrNull {
                it.cryptoCurrency == cryptoCurrency
            }?.available?.toBigDecimalOrNull())
            ?: return null

        if (balance < threshold) {
            val colorString = String.format(
                "#%06X",
                0xFFFFFF and ContextCompat.getColor(requireContext(), R.color.blue_primary)
            )
            // toPlainString avoids scientific notation, so 1E-7 is shown as 0.0000001.
            val thresholdString = threshold.toPlainString()
            val text = getString(R.string.wallet_balance_not_enough_for_ad, thresholdString + cryptoCurrency, colorString)
            return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        return null
    }

    protected fun updateWarningView() {
        val thresholdsResponse = publishContainerViewModel.accountThresholds.value
        val cryptoCurrency = getCryptoCurrency()
        val tradeType = getAdvertisementPaymentType()
        val paymentType = getAdPaymentType()

        if (thresholdsResponse == null) {
            tvWarning.isVisible = false
            return
        }
        if (cryptoCurrency == null) {
            tvWarning.isVisible = false
            return
        }
        // Cancelling the previous job keeps a slower earlier fetch from overwriting a newer
        // result.
        warningJob?.cancel()
        warningJob = lifecycleScope.launch {
            runCatching {
                getThresholds(cryptoCurrency, tradeType, paymentType, thresholdsResponse)
            }.onSuccess { text ->
                if (text != null) {
                    tvWarning.isVisible = true
                    tvWarning.text = text
                } else {
                    tvWarning.isVisible = false
                }
            }.onFailure {
                tvWarning.isVisible = false
                Logger.e("BasePublishFragment", it.stackTraceToString())
            }
        }
    }
}
