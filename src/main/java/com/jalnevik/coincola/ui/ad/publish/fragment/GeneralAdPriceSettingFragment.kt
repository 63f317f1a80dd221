/*
 * Runs the price step of the three-step general ad publishing flow, where the user enters a
 * margin, a limit price, minimum and maximum amounts and, for BUY ads, a payment time limit. Each
 * field's text watcher writes the raw value into the activity-scoped GeneralPublishViewModel,
 * shows or hides that field's error and then calls checkInputCompletion, which enables Next only
 * when every rule holds at once. LiveData observers on currency, advertisement type and reference
 * price reload per-currency limits and re-run the dependent checks. Per-currency minimum amounts
 * are loaded in a coroutine, and each new load cancels the previous one.
 */
package com.jalnevik.coincola.ui.ad.publish.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.config.AppConfig2
import com.jalnevik.coincola.ui.ad.publish.MinMaxPriceCalculator
import com.jalnevik.coincola.ui.ad.publish.vm.GeneralPublishViewModel
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.view.pop.AlertPopup
import com.jalnevik.coincola.view.postSetSelection
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.FragmentGeneralAdPriceSettingBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.NumberFormat

class GeneralAdPriceSettingFragment : BasePublishFragment<FragmentGeneralAdPriceSettingBinding>() {
    /**
     * Inclusive payment time bounds for the current currency; both stay 0 until the currency
     * observer reads them from the trade config.
     */
    private var maxPaymentLimitTime = 0
    private var minPaymentLimitTime = 0
    /**
     * Shared across the publish steps; the text watchers below write the raw field strings into
     * it, and the checks read them back from it.
     */
    private val generalPublishViewModel by activityViewModels<GeneralPublishViewModel>()
    /**
     * Created on first use; the same calculator validates the limit price and builds its error
     * bounds.
     */
    private val minMaxPriceCalculator by lazy { MinMaxPriceCalculator.instance() }

    override fun getAdPaymentType(): String = "GENERAL"

    /**
     * Throws if advertisementType has no value yet, so the earlier type step must have set it.
     */
    override fun getAdvertisementPaymentType(): String = generalPublishViewModel.advertisementType.value!!

    override fun getCryptoCurrency(): String? = generalPublishViewModel.cryptoCurrency.value

    /**
     * Gives the base class the view in which it shows the balance warning.
     */
    override fun getWarningTextView(): TextView = binding.tvWarning

    override fun canBack(): Boolean {
        return true
    }

    /**
     * The view model is activity-scoped and shared with the other steps, so its values may change
     * while this fragment is not resumed. The balance warning and the Next button state are
     * therefore recomputed on each resume.
     */
    override fun onResume() {
        super.onResume()
        updateWarningView()
        checkInputCompletion()
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.stepsView.setSteps(
            listOf(
                getString(R.string.otc_ad_publish_step_set_type),
                getString(R.string.otc_ad_publish_step_set_price),
                getString(R.string.otc_ad_publish_step_set_message)
            )
        )

        // Starts a minimum-amount load now; when the currency observer fires later, its own call
        // cancels this one if it is still running.
        getMinAmountLeft(generalPublishViewModel.currency.value)
        // Uses the bound fields as they stand, which is 0 and 0 on first creation, until the
        // currency observer recomputes them and rewrites this hint.
        binding.etPaymentTimeLimit.hint = getString(
            R.string.ad_publish_payment_time_limit_hint,
            minPaymentLimitTime.toString(),
            maxPaymentLimitTime.toString()
        )

        // Both buttons move the shared step index by one; currentStep must already hold a value or
        // the !! throws.
        binding.btnPrevious.setOnClickListener { _: View ->
            publishContainerViewModel.setStep(publishContainerViewModel.currentStep.value!! - 1)
        }
        binding.btnNext.setOnClickListener { _: View ->
            publishContainerViewModel.setStep(publishContainerViewModel.currentStep.value!! + 1)
        }

        // Writing the new margin into the field also fires the margin text watcher, which stores
        // the parsed value back, re-checks it and recomputes the price.
        binding.ivMarginIncrease.setOnClickListener { _: View ->
            generalPublishViewModel.increaseMargin()
            binding.etMargin.setText(generalPublishViewModel.margin.toString())
            // Puts the cursor at the end of the new text, using the length of what was just
            // written.
            binding.etMargin.postSetSelection(binding.etMargin.length())
        }

        binding.ivMarginDecrease.setOnClickListener { _: View ->
            generalPublishViewModel.decreaseMargin()
            binding.etMargin.setText(generalPublishViewModel.margin.toString())
            binding.etMargin.postSetSelection(binding.etMargin.length())
        }

        binding.ivMaxMinPriceTip.setOnClickListener { it: View ->
            val title: String
            val content: String
            // The tip explains a maximum or a minimum price depending on the mode flag the view
            // model reports.
            if (generalPublishViewModel.isMaxPriceMode) {
                title = getString(R.string.otc_ad_publish_tip_title_price_max)
                content = getString(R.string.otc_ad_publish_tip_content_price_max)
            } else {
                title = getString(R.string.otc_ad_publish_tip_title_price_min)
                content = getString(R.string.otc_ad_publish_tip_content_price_min)
            }
            showTips(
                it,
                title,
                content
            )
        }

        binding.ivPublishPriceTip.setOnClickListener { it: View ->
            showTips(
                it,
                getString(R.string.otc_ad_publish_tip_title_publish_price),
                getString(R.string.otc_ad_publish_tip_content_publish_price_margin)
            )
        }


        binding.etMargin.filters = arrayOf<InputFilter?>(NumberValueFilter(true, true).setScale(2))
        // Non-numeric text such as a lone "-" parses to null: the margin error is hidden, but the
        // null margin keeps Next disabled. For example, "12.5" is stored as 12.5 and the price is
        // recomputed with it.
        binding.etMargin.textChangeWithAfter(viewLifecycleOwner, 300L) { text ->
            val margin = text.toString().toDoubleOrNull()
            generalPublishViewModel.margin = margin
            checkMargin(margin)
            generalPublishViewModel.updatePrice(
                generalPublishViewModel.priceInput.value?.toDoubleOrNull(),
                margin
            )
            checkInputCompletion()
        }

        binding.etMaxMinPrice.filters = arrayOf<InputFilter?>(NumberValueFilter(false, true).setScale(2))
        // The raw text is stored, or null when the field is empty, while validation uses the
        // parsed BigDecimal against the current reference price.
        binding.etMaxMinPrice.textChangeWithAfter(viewLifecycleOwner) { text ->
            val limitPrice = text.toString().toBigDecimalOrNull()
            generalPublishViewModel.maxMinPrice = text.toString().ifEmpty { null }
            if (minMaxPriceCalculator.isValid(
                    limitPrice,
                    generalPublishViewModel.priceInput.value?.toBigDecimalOrNull()
                )
            ) {
                setMinMaxPriceError(false)
            } else {
                // getMinMaxPriceErrorText returns null when the reference price is not numeric, so
                // the error can be visible with no text.
                setMinMaxPriceError(true, getMinMaxPriceErrorText())
            }
            checkInputCompletion()
        }

        binding.etMaxAmount.filters = arrayOf<InputFilter?>(NumberValueFilter(false, false))
        // Either amount field can break the max > min rule, so both watchers re-run the
        // comparison.
        binding.etMaxAmount.textChangeWithAfter(viewLifecycleOwner) { text ->
            generalPublishViewModel.maxAmount = text.toString().ifEmpty { null }
            checkAmountCompare()
            checkInputCompletion()
        }

        binding.etMinAmount.filters = arrayOf<InputFilter?>(NumberValueFilter(false, false))
        binding.etMinAmount.textChangeWithAfter(viewLifecycleOwner) { text ->
            generalPublishViewModel.amount = text.toString().ifEmpty { null }
            val minAmount = generalPublishViewModel.amount?.toDoubleOrNull()
            // Compared against the loaded per-currency minimum: with minAmountLeft 50.0, "30"
            // shows the error and "50" does not. Empty text clears the error, but the null amount
            // keeps Next disabled.
            setMinAmountError(minAmount != null && minAmount < minAmountLeft)
            checkAmountCompare()
            checkInputCompletion()
        }

        binding.etPaymentTimeLimit.filters = arrayOf<InputFilter?>(NumberValueFilter(false, false))
        binding.etPaymentTimeLimit.textChangeWithAfter(viewLifecycleOwner) { text ->
            generalPublishViewModel.paymentTimeLimit = text.toString().ifEmpty { null }
            val paymentTime = generalPublishViewModel.paymentTimeLimit?.toIntOrNull()
            // The bounds are inclusive: with a minimum of 15 and a maximum of 30, "10" shows the
            // error and "15" or "30" do not. Empty input shows no error, yet checkPaymentTime
            // still fails for BUY.
            setPaymentTimeLimitError(
                paymentTime != null && !(minPaymentLimitTime <= paymentTime && paymentTime <= maxPaymentLimitTime)
            )
            checkInputCompletion()
        }

        // Only BUY ads show the payment time section and the max-price wording; checkPaymentTime
        // likewise skips the time rule for every other type.
        generalPublishViewModel.advertisementType.observe(viewLifecycleOwner) { it: String? ->
            if (it == "BUY") {
                binding.laPaymentTimeLimit.visibility = View.VISIBLE
                binding.tvMaxMinPriceTitle.text = getString(R.string.ad_publish_max_price_title)
            } else {
                binding.laPaymentTimeLimit.visibility = View.GONE
                binding.tvMaxMinPriceTitle.text = getString(R.string.ad_publish_min_price_title)
            }
        }

        generalPublishViewModel.currency.observe(viewLifecycleOwner) {
            binding.tvCurrencyLabel1.text = it
            binding.tvCurrencyLabel2.text = it
            binding.tvCurrencyLabel3.text = it

            // Payment time bounds are looked up per currency for the GENERAL ad type, so switching
            // currency can change them.
            val configManager = AppConfig.instance.tradeConfig()
            maxPaymentLimitTime = configManager.maxPaymentTime("GENERAL", it)
            minPaymentLimitTime =
                configManager.minPaymentTime(
                    "GENERAL",
                    it
                )
            binding.etPaymentTimeLimit.hint = getString(
                R.string.ad_publish_payment_time_limit_hint,
                minPaymentLimitTime.toString(),
                maxPaymentLimitTime.toString()
            )
            // An already entered payment time is checked again because the bounds may have just
            // changed; an unset value shows no error.
            val paymentTimeLimitError = if (generalPublishViewModel.paymentTimeLimit != null) {
                val paymentTimeLimitInt =
                    generalPublishViewModel.paymentTimeLimit!!.toIntOrNull()
                paymentTimeLimitInt != null && !(minPaymentLimitTime <= paymentTimeLimitInt && paymentTimeLimitInt <= maxPaymentLimitTime)
            } else {
                false
            }
            setPaymentTimeLimitError(paymentTimeLimitError)

            // These hint and error bounds must match the limits hard-coded in both checkMargin
            // methods.
            if (it == "NGN") {
                binding.etMargin.hint = getString(R.string.ad_publish_margin_hint, "-50.0", "150.0")
                binding.tvMarginError.text = getString(R.string.ad_publish_margin_error_tips, "-50.0", "150.0")
            } else {
                binding.etMargin.hint = getString(R.string.ad_publish_margin_hint, "-50.0", "100.0")
                binding.tvMarginError.text = getString(R.string.ad_publish_margin_error_tips, "-50.0", "100.0")
            }
            // Reloads the minimum amount for the new currency; the load re-validates the entered
            // minimum when it finishes.
            getMinAmountLeft(it)

            minMaxPriceCalculator.update(null, it)
            // The margin is checked again from the field text because the upper bound depends on
            // currency: 120 passes for NGN but shows the error after switching to any other
            // currency.
            checkMargin(binding.etMargin.text.toString().toDoubleOrNull())
            checkInputCompletion()
        }

        // Requires currency to hold a value before the reference price arrives. A numeric price is
        // formatted; otherwise the raw text is shown followed by the currency.
        generalPublishViewModel.priceInput.observe(viewLifecycleOwner) {
            val value = it.toDoubleOrNull()
            val currency = generalPublishViewModel.currency.value!!
            if (value != null) {
                binding.tvPrice.text =
                    AmountFormatter.format(value, true) + currency
            } else {
                binding.tvPrice.text = it + currency
            }
            // Recomputes the offered price from the new reference price and the stored margin.
            generalPublishViewModel.updatePrice(value, generalPublishViewModel.margin)

            // A new reference price can move the allowed range, so the limit price already entered
            // is validated again.
            val maxPrice = binding.etMaxMinPrice.text.toString().toBigDecimalOrNull()
            if (minMaxPriceCalculator.isValid(maxPrice, value?.toBigDecimal())) {
                setMinMaxPriceError(false)
            } else {
                setMinMaxPriceError(true, getMinMaxPriceErrorText())
            }

            checkInputCompletion()
        }

        generalPublishViewModel.price.observe(viewLifecycleOwner) { it: Double? ->
            if (it == null) {
                // Shown while the view model has no computed price.
                binding.tvYourOffer.text = "--"
            } else {
                val formatAmount =
                    AmountFormatter.format(it, true)
                val currency = generalPublishViewModel.currency.value!!
                binding.tvYourOffer.text = "$formatAmount $currency"
            }
        }

        // The per-USD conversion line appears only for NGN and only when a value is present;
        // otherwise it is hidden.
        generalPublishViewModel.priceText.observe(viewLifecycleOwner) { it: Double? ->
            if (it == null) {
                binding.tvYourOfferConversionValue.visibility = View.GONE
            } else {
                if (generalPublishViewModel.currency.value == "NGN") {
                    binding.tvYourOfferConversionValue.visibility = View.VISIBLE
                    val format = AmountFormatter.format(it, true)
                    val currency = generalPublishViewModel.currency.value!!
                    binding.tvYourOfferConversionValue.text = "≈ $format $currency/USD"
                } else {
                    binding.tvYourOfferConversionValue.visibility = View.GONE
                }
            }
        }

        // A second observer on the same LiveData; it and the one above both run on every type
        // change.
        generalPublishViewModel.advertisementType.observe(viewLifecycleOwner) { it: String? ->
            updateWarningView()
        }

        generalPublishViewModel.cryptoCurrency.observe(viewLifecycleOwner) { it: String? ->
            updateWarningView()
        }
    }

    // NGN ads allow a margin of up to 150%, all other currencies up to 100%
    private fun checkMargin(): Boolean {
        // Precondition: margin must be non-null or the !! throws. Its only caller,
        // checkInputCompletion, checks that first. Both ranges are inclusive: 150.0 passes for NGN
        // and fails for any other currency.
        if ((generalPublishViewModel.currency.value == "NGN").not()) {
            if (-50.0 <= generalPublishViewModel.margin!! && generalPublishViewModel.margin!! <= 100.0) {
                return true
            }
        }
        if (generalPublishViewModel.currency.value == "NGN") {
            if (-50.0 <= generalPublishViewModel.margin!! && generalPublishViewModel.margin!! <= 150.0) {
                return true
            }
        }
        return false
    }

    /**
     * Uses the same bounds as checkMargin() but only toggles the visible error; a null margin
     * always hides it.
     */
    private fun checkMargin(margin: Double?) {
        if (margin != null) {
            if (margin < -50.0) {
                setMarginError(true)
            } else if (generalPublishViewModel.currency.value == "NGN" && margin > 150.0) {
                setMarginError(true)
            } else if (generalPublishViewModel.currency.value != "NGN" && margin > 100.0) {
                setMarginError(true)
            } else {
                setMarginError(false)
            }
        } else {
            setMarginError(false)
        }
    }

    private fun checkAmountCompare() {
        val minAmount = generalPublishViewModel.amount?.toDoubleOrNull()
        val maxAmount = generalPublishViewModel.maxAmount?.toDoubleOrNull()
        // The maximum must be strictly greater than the minimum, so equal amounts such as 100 and
        // 100 show the error. The check is skipped unless both fields parse.
        setMaxAmountError(minAmount != null && maxAmount != null && maxAmount <= minAmount)
    }

    private fun checkInputCompletion() {
        // Relies on && short-circuiting: margin and amount are null-checked before checkMargin()
        // and the !! conversions run. This mirrors the per-field errors, with amount >=
        // minAmountLeft, maxAmount > amount, the payment time rule and the calculator's limit
        // price check.
        binding.btnNext.isEnabled =
            generalPublishViewModel.margin != null && checkMargin() && generalPublishViewModel.amount != null && generalPublishViewModel.amount!!.toDouble() >= minAmountLeft && generalPublishViewModel.maxAmount != null && generalPublishViewModel.maxAmount!!.toDouble() > generalPublishViewModel.amount!!.toDouble() && checkPaymentTime() && minMaxPriceCalculator.isValid(
                binding.etMaxMinPrice.text.toString().toBigDecimalOrNull(),
                generalPublishViewModel.priceInput.value?.toBigDecimalOrNull()
            )
    }

    private fun checkPaymentTime(): Boolean {
        // Only BUY ads must pass the payment time rule; every other type returns true at once.
        val isGeneral = generalPublishViewModel.advertisementType.value == "BUY"
        if (!isGeneral) return true
        if (generalPublishViewModel.paymentTimeLimit == null) return false
        // Text that is not a whole number fails here rather than throwing.
        val value = generalPublishViewModel.paymentTimeLimit!!.toIntOrNull() ?: return false
        return minPaymentLimitTime <= value && value <= maxPaymentLimitTime
    }

    private fun setMinAmountError(isError: Boolean) {
        if (isError) {
            binding.tvMinAmountError.visibility = View.VISIBLE
            // The minimum is formatted with the default locale's NumberFormat, so 1000.0 can read
            // "1,000" in a locale that uses comma grouping.
            binding.tvMinAmountError.text = getString(
                R.string.otc_ad_publish_error_amount_min,
                NumberFormat.getInstance().format(minAmountLeft)
            )
            binding.etMinAmount.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.tvMinAmountError.visibility = View.GONE
            binding.etMinAmount.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    private fun setMaxAmountError(isError: Boolean) {
        if (isError) {
            binding.tvMaxAmountError.visibility = View.VISIBLE
            binding.tvMaxAmountError.text = getString(R.string.otc_ad_publish_error_amount_compare)
            binding.etMaxAmount.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.tvMaxAmountError.visibility = View.GONE
            binding.etMaxAmount.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    private fun getMinMaxPriceErrorText(): String? {
        // With no numeric reference price there are no bounds to show, so no text is returned.
        val price = generalPublishViewModel.priceInput.value?.toBigDecimalOrNull()
            ?: return null

        val minPrice = minMaxPriceCalculator.minPrice(price)
        val maxPrice = minMaxPriceCalculator.maxPrice(price)
        // BUY ads get the maximum-price message, and all other types the minimum-price one; both
        // carry the calculator's bounds and require currency to be set.
        return if (generalPublishViewModel.advertisementType.value == "BUY") {
            getString(
                R.string.otc_ad_publish_error_price_max,
                minPrice.toPlainString(),
                maxPrice.toPlainString(),
                generalPublishViewModel.currency.value!!
            )
        } else {
            getString(
                R.string.otc_ad_publish_error_price_min,
                minPrice.toPlainString(),
                maxPrice.toPlainString(),
                generalPublishViewModel.currency.value!!
            )
        }
    }

    private fun setMarginError(isError: Boolean) {
        if (isError) {
            // Only visibility and background change here; the message itself is written by the
            // currency observer.
            binding.tvMarginError.visibility = View.VISIBLE
            binding.laMargin.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.tvMarginError.visibility = View.GONE
            binding.laMargin.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    private fun setPaymentTimeLimitError(isError: Boolean) {
        if (isError) {
            binding.tvPaymentTimeLimitError.visibility = View.VISIBLE
            binding.tvPaymentTimeLimitError.text = getString(
                R.string.otc_ad_publish_error_pay_window,
                minPaymentLimitTime.toString(),
                maxPaymentLimitTime.toString()
            )
            binding.etPaymentTimeLimit.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.tvPaymentTimeLimitError.visibility = View.GONE
            binding.etPaymentTimeLimit.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    private fun setMinMaxPriceError(isError: Boolean, errorText: String? = null) {
        if (isError) {
            binding.tvMaxMinPriceError.visibility = View.VISIBLE
            // The errorText may be null, in which case the error view shows no text.
            binding.tvMaxMinPriceError.text = errorText
            binding.etMaxMinPrice.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.tvMaxMinPriceError.visibility = View.GONE
            binding.etMaxMinPrice.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    /**
     * Stays at 50.0 until the first config load for the current currency completes. Every
     * minimum-amount check reads this value, widened to Double when compared.
     */
    private var minAmountLeft = 50.0f

    /**
     * Holds the most recent load so the next call to getMinAmountLeft can cancel it.
     */
    private var minAmountJob: Job? = null

    private fun getMinAmountLeft(currency: String?) {
        // Runs in the view lifecycle scope, so the load is cancelled if the view is destroyed
        // first. A new call cancels any earlier load still running. When it completes,
        // minAmountLeft and the hint are updated and the minimum error and Next are re-evaluated.
        minAmountJob?.cancel()
        minAmountJob = viewLifecycleOwner.lifecycleScope.launch {
            // The currency passed in may be null, since onViewCreated passes the LiveData value
            // directly.
            minAmountLeft =
                AppConfig2.getMinAmount("GENERAL", currency)
            binding.etMinAmount.hint = getString(
                R.string.ad_publish_min_amount_hint,
                NumberFormat.getInstance().format(minAmountLeft)
            )
            val minAmount = generalPublishViewModel.amount?.toDoubleOrNull()
            setMinAmountError(minAmount != null && minAmount < minAmountLeft)
            checkInputCompletion()
        }
    }

    private fun showTips(view: View, title: String, content: String) {
        // Every tip icon goes through here, and the popup is anchored to the tapped view.
        AlertPopup.show(requireActivity(), view, title, content, -10)
    }
}
