/*
 * Drives the price step of publishing a gift-card ad, where the user sets a rate, a price bound, a
 * trade amount and, for buy ads, a payment time window. Text-change flows write each field into
 * the activity-scoped GiftCardPublishViewModel, and LiveData observers feed the view model's
 * changes back into labels, hints and error views. All validation runs through the check
 * functions, which read the view model plus bounds held here (payment time, minimum amount, rate
 * range), and checkInputCompletion combines them to enable Next. Input fields and observers are
 * wired in onViewCreated after initViewData has restored earlier values, so the restored text is
 * set before any flow is collected.
 */
package com.jalnevik.coincola.ui.ad.publish.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.model.config.AppConfig2
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.ui.ad.dialog.ChooseExactAmountDialog
import com.jalnevik.coincola.ui.ad.publish.MinMaxPriceCalculator
import com.jalnevik.coincola.ui.ad.publish.vm.GiftCardPublishViewModel
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.jalnevik.coincola.view.pop.AlertPopup
import com.jalnevik.coincola.databinding.ExactAmountItemBinding
import com.jalnevik.coincola.databinding.GiftCardAdPriceSettingBinding
import java.math.BigDecimal
import java.text.NumberFormat
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch

/**
 * The publish container moves between steps through publishContainerViewModel, and this fragment
 * only asks it to go back or forward.
 */
class GiftCardAdPriceSettingFragment : BasePublishFragment<GiftCardAdPriceSettingBinding>() {

    /**
     * Shared with the other publish steps through the activity, so values typed here survive
     * moving between steps.
     */
    private val giftCardPublishViewModel: GiftCardPublishViewModel by activityViewModels()

    /**
     * Holds the latest exact-amount dialog so its selection callback can dismiss it.
     */
    private var chooseExactAmountDialog: ChooseExactAmountDialog? = null

    override fun getAdPaymentType() = "GIFT_CARD"

    /**
     * Payment time bounds for the current fiat currency; both stay 0 until initViewData reads the
     * trade config, and the currency observer refreshes them.
     */
    private var maxPaymentLimitTime = 0
    private var minPaymentLimitTime = 0
    /**
     * Restores fields from the view model and loads per-currency limits; it reads fiatCurrency
     * with !!, so the currency must be chosen in an earlier step before this view is created.
     */
    private fun initViewData() {
        binding.stepView.setSteps(
            listOf(
                getString(R.string.otc_ad_publish_step_set_type),
                getString(R.string.otc_ad_publish_step_set_price),
                getString(R.string.otc_ad_publish_step_set_message)
            )
        )
        // Sets the rate range and hint for the current ad type before any observer runs.
        setRateView(giftCardPublishViewModel.advertisementType.value)
        giftCardPublishViewModel.rate.value?.let {
            binding.etRate.setText(it.toString())
        }
        maxPaymentLimitTime = AppConfig.instance.tradeConfig().maxPaymentTime(
            "GIFT_CARD",
            giftCardPublishViewModel.fiatCurrency.value!!
        )
        minPaymentLimitTime = AppConfig.instance.tradeConfig().minPaymentTime(
            "GIFT_CARD",
            giftCardPublishViewModel.fiatCurrency.value!!
        )
        // The hint shows the allowed window, for example 15 and 60 give a hint built from "15" and
        // "60".
        binding.etPaymentTimeLimit.hint = getString(
            R.string.ad_publish_payment_time_limit_hint,
            minPaymentLimitTime.toString(),
            maxPaymentLimitTime.toString()
        )
        giftCardPublishViewModel.maxMinPrice?.let {
            binding.etMaxMinPrice.setText(it)
        }

        giftCardPublishViewModel.paymentTimeLimit?.let {
            binding.etPaymentTimeLimit.setText(it)
        }
        // Loads the minimum trade amount asynchronously; until it returns, minAmountLeft keeps its
        // default of 10.
        getMinAmountLeft(giftCardPublishViewModel.fiatCurrency.value!!)
    }

    // 最低交易额
    private var minAmountLeft = 10f


    override fun canBack() = true

    @SuppressLint("SetTextI18n")
    private fun registerObserver() {
        // Buy ads state the highest price they pay and need a payment time, while other ad types
        // state a lowest price and hide the time field.
        giftCardPublishViewModel.advertisementType.observe(viewLifecycleOwner) { adType ->
            if (adType == "BUY") {
                binding.tvPriceTitle.setText(R.string.ad_publish_max_price_title)
                binding.laPaymentTimeLimit.visibility = View.VISIBLE
            } else {
                binding.tvPriceTitle.setText(R.string.ad_publish_min_price_title)
                binding.laPaymentTimeLimit.visibility = View.GONE
            }

            // Tells the calculator the ad type so isValid, minPrice and maxPrice judge the price
            // against the matching side.
            minMaxPriceCalculator.update(
                adType,
                null
            )
            setRateView(adType)
        }
        // A new currency changes every limit that depends on it, so bounds, hint, errors and
        // minimum amount are all recomputed here.
        giftCardPublishViewModel.fiatCurrency.observe(viewLifecycleOwner) { adCoin ->
            binding.tvCurrencyLabel1.text = adCoin
            binding.tvCurrencyLabel2.text = adCoin
            binding.tvCurrencyLabel3.text = adCoin
            maxPaymentLimitTime = AppConfig.instance.tradeConfig().maxPaymentTime("GIFT_CARD", adCoin)
            minPaymentLimitTime = AppConfig.instance.tradeConfig().minPaymentTime("GIFT_CARD", adCoin)
            binding.etPaymentTimeLimit.hint = getString(
                R.string.ad_publish_payment_time_limit_hint,
                minPaymentLimitTime.toString(),
                maxPaymentLimitTime.toString()
            )
            // No stored value means no error; a stored value that is not a whole number is an
            // error; otherwise the value must lie inside the window, so with bounds 15..60 the
            // text "90" shows the error and "30" hides it.
            setPaymentTimeLimitError(
                giftCardPublishViewModel.paymentTimeLimit?.let {
                    it.toIntOrNull()?.let { time -> time !in minPaymentLimitTime..maxPaymentLimitTime } ?: true
                } ?: false
            )
            getMinAmountLeft(giftCardPublishViewModel.fiatCurrency.value!!)
            // Re-evaluates Next because the payment time check depends on the new bounds.
            checkInputCompletion()
        }

        // 汇率
        fun showAmount(amount: Double?) {
            // Both the rate observer and the offer observer write this label, so whichever emits
            // last decides what is shown; null shows "--".
            if (amount == null) {
                binding.tvAmountValue.text = "--"
            } else {
                binding.tvAmountValue.text =
                    AmountFormatter.format(
                        amount,
                        true
                    ) + " " + giftCardPublishViewModel.fiatCurrency.value!!
            }
        }
        giftCardPublishViewModel.rate.observe(viewLifecycleOwner) { rate ->
            showAmount(rate)
        }

        // 最高/最低价格
        giftCardPublishViewModel.referencePrice.observe(viewLifecycleOwner) { price ->
            val priceOp = price.toDoubleOrNull()
            // A price that parses is formatted; otherwise the raw text is shown, in both cases
            // followed by the currency code with no space.
            binding.tvPriceValue.text =
                priceOp?.let { it1 ->
                    AmountFormatter.format(
                        it1,
                        true
                    ) + giftCardPublishViewModel.fiatCurrency.value!!
                } ?: (price + giftCardPublishViewModel.fiatCurrency.value!!)
            // Recomputes the offer from the new reference price and the current rate; the result
            // arrives through offerValue.
            giftCardPublishViewModel.calculateOffer(
                priceOp,
                giftCardPublishViewModel.rate.value
            )
            val inputPrice = binding.etMaxMinPrice.getText().toString().toBigDecimalOrNull()
            // The double is turned into a BigDecimal through its string, so 350.5 stays exactly
            // 350.5 rather than its binary expansion.
            if (minMaxPriceCalculator.isValid(inputPrice, priceOp?.let { BigDecimal(it.toString()) })) {
                setMinMaxPriceError(false)
            } else {
                setMinMaxPriceError(true, getMinMaxPriceErrorText())
            }
            checkInputCompletion()
        }
        giftCardPublishViewModel.offerValue.observe(viewLifecycleOwner) { amount ->

            showAmount(amount)
        }
        // 转化率
        giftCardPublishViewModel.offerConversionValue.observe(viewLifecycleOwner) { conversion ->
            if (conversion == null) {
                // Hidden when no conversion exists; only NGN shows it.
                binding.tvYourOfferConversionValue.isGone = true
            } else if (giftCardPublishViewModel.fiatCurrency.value == "NGN") {
                // The USD conversion is only shown for NGN
                binding.tvYourOfferConversionValue.isVisible = true
                // Text is built as the formatted conversion, then the currency code, then "/USD".
                binding.tvYourOfferConversionValue.text =
                    "\u2248 " + AmountFormatter.format(
                        conversion,
                        true
                    ) + " " + giftCardPublishViewModel.fiatCurrency.value!! + "/USD"
            } else {
                binding.tvYourOfferConversionValue.isGone = true
            }
        }
        // A non-empty list turns the button into an outlined edit button; an empty list turns it
        // back into a solid add button.
        giftCardPublishViewModel.exactAmounts.observe(viewLifecycleOwner) {
            setExactAmountView(it)
            if (it.isNotEmpty()) {
                binding.btnPaymentMethod.setBackgroundResource(R.drawable.shape_middle_round_stroke_blue)
                binding.btnPaymentMethod.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.selector_btn_text_blue_to_white
                    )
                )
                binding.btnPaymentMethod.setText(R.string.ad_publish_payment_method_edit)
            } else {
                binding.btnPaymentMethod.setBackgroundResource(R.drawable.selector_btn_middle_round_solid_blue)
                binding.btnPaymentMethod.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.white
                    )
                )
                binding.btnPaymentMethod.setText(R.string.ad_publish_payment_method_add)
            }
            checkInputCompletion()
        }
        // A second observer on the ad type, alongside the one above, keeps the warning in step
        // with both the ad type and the crypto currency.
        giftCardPublishViewModel.advertisementType.observe(viewLifecycleOwner) { updateWarningView() }
        giftCardPublishViewModel.cryptoCurrency.observe(viewLifecycleOwner) { updateWarningView() }
    }


    /**
     * Rebuilds one row per amount, but skips the rebuild when the row count already equals the
     * list size, as after a remove click, which deletes its own row before the view model emits
     * the shorter list.
     */
    private fun setExactAmountView(list: List<String>) {
        if (list.size == binding.exactAmountLayout.childCount) {
            return
        }
        binding.exactAmountLayout.removeAllViews()
        list.forEach { amount ->
            val tempBinding = ExactAmountItemBinding.inflate(layoutInflater)
            tempBinding.tvName.text = amount
            // The captured amount, not the row index, identifies what the view model removes.
            tempBinding.ivRemove.setOnClickListener {
                binding.exactAmountLayout.removeView(tempBinding.root)
                giftCardPublishViewModel.removeExactAmount(amount)
            }
            binding.exactAmountLayout.addView(tempBinding.root)
        }
    }

    /**
     * Runs in the view lifecycle scope, so the coroutine is cancelled with the view and never
     * touches a destroyed binding.
     */
    private fun getMinAmountLeft(adCoin: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            minAmountLeft =
                AppConfig2.getMinAmount("GIFT_CARD", adCoin)
            binding.etMinAmount.hint = getString(
                R.string.ad_publish_min_amount_hint,
                NumberFormat.getInstance().format(minAmountLeft)
            )
            // Re-checks an already stored minimum against the new limit, for example a stored "5"
            // is an error once the limit is 10.
            giftCardPublishViewModel.minAmount?.toDoubleOrNull()?.let { setMinAmountError(it < minAmountLeft) }
            checkInputCompletion()
        }
    }

    /**
     * Created on first use; the ad type observer configures it before prices are validated.
     */
    private val minMaxPriceCalculator by lazy {
        MinMaxPriceCalculator()
    }

    /**
     * Builds the range message from the reference price, using the buy text for buy ads and the
     * other text otherwise; it returns null when the reference price is missing or not a number.
     */
    private fun getMinMaxPriceErrorText(): String? {
        val currentPriceValue = giftCardPublishViewModel.referencePrice.value
        val currentMinMaxPrice = currentPriceValue?.toDoubleOrNull()?.let { BigDecimal("$it") }
        return currentMinMaxPrice?.let {
            val minMaxPriceValue = minMaxPriceCalculator.minPrice(it)
            val maxMinPriceValue = minMaxPriceCalculator.maxPrice(it)
            if (giftCardPublishViewModel.advertisementType.value == "BUY") {
                getString(
                    R.string.otc_ad_publish_error_price_max,
                    minMaxPriceValue.toPlainString(),
                    maxMinPriceValue.toPlainString(),
                    giftCardPublishViewModel.fiatCurrency.value!!
                )
            } else {
                getString(
                    R.string.otc_ad_publish_error_price_min,
                    minMaxPriceValue.toPlainString(),
                    maxMinPriceValue.toPlainString(),
                    giftCardPublishViewModel.fiatCurrency.value!!
                )
            }
        }
    }

    /**
     * Shows the error text and error background together, or hides the text and restores the
     * normal background; the other set*Error functions follow the same pattern.
     */
    private fun setMinMaxPriceError(isError: Boolean, errorText: String? = null) {
        if (isError) {
            binding.tvMaxMinPriceError.isVisible = true
            binding.tvMaxMinPriceError.text = errorText
            binding.etMaxMinPrice.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.tvMaxMinPriceError.isGone = true
            binding.etMaxMinPrice.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    /**
     * The message is built from the current bounds, so it must run after those bounds are updated.
     */
    private fun setPaymentTimeLimitError(isError: Boolean) {
        if (isError) {
            binding.tvPaymentTimeLimitError.isVisible = true
            binding.tvPaymentTimeLimitError.text =
                getString(
                    R.string.otc_ad_publish_error_pay_window,
                    minPaymentLimitTime.toString(),
                    maxPaymentLimitTime.toString()
                )
            binding.etPaymentTimeLimit.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.tvPaymentTimeLimitError.isGone = true
            binding.etPaymentTimeLimit.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    /**
     * Upper rate bound, reset by setRateView; it is read by checkRate and the rate flow.
     */
    private var rateRight = 0.8 // 汇率-最右边
    private var rateLeft = 0.001 // 汇率-最左边
    /**
     * Buy ads accept rates up to 1.0 and other ad types up to 0.8, with 0.001 as the lower bound
     * in both cases.
     */
    private fun setRateView(adRoleType: String?) {
        rateRight = if (adRoleType == "BUY") 1.0 else 0.8
        binding.etRate.hint = getString(
            R.string.ad_publish_gift_card_rate_hint,
            rateLeft.toString(),
            rateRight.toString()
        )
        // The rate error text is set here once per ad type, and setRateError only toggles its
        // visibility.
        binding.tvRateError.text = getString(
            R.string.ad_publish_gift_card_rate_error_tips,
            rateLeft.toString(),
            rateRight.toString()
        )
    }

    private fun setMinAmountError(isError: Boolean) {
        if (isError) {
            binding.tvMinAmountError.isVisible = true
            binding.tvMinAmountError.text = getString(
                R.string.otc_ad_publish_error_amount_min,
                NumberFormat.getInstance().format(minAmountLeft)
            )
            binding.etMinAmount.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.tvMinAmountError.isGone = true
            binding.etMinAmount.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    private fun setMaxAmountError(isError: Boolean) {
        if (isError) {
            binding.tvMaxAmountError.isVisible = true
            binding.tvMaxAmountError.text =
                getString(R.string.otc_ad_publish_error_amount_compare)
            binding.etMaxAmount.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.tvMaxAmountError.isGone = true
            binding.etMaxAmount.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    private fun setRateError(isError: Boolean) {
        if (isError) {
            binding.tvRateError.isVisible = true
            binding.etRate.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.tvRateError.isGone = true
            binding.etRate.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    /**
     * Next is enabled only when rate, amount, payment time and price all pass; && stops at the
     * first failing check.
     */
    private fun checkInputCompletion() {
        binding.btnNext.isEnabled = checkRate() && checkAmount() && checkPaymentTime() &&
                minMaxPriceCalculator.isValid(
                    binding.etMaxMinPrice.getText().toString().toBigDecimalOrNull(),
                    giftCardPublishViewModel.referencePrice.value?.toBigDecimalOrNull()
                )
    }


    /**
     * Any chosen exact amount satisfies the amount check; otherwise the range must have a minimum
     * of at least minAmountLeft and a maximum strictly above it, so with a limit of 10 the range
     * 10 to 10 fails and 10 to 11 passes.
     */
    private fun checkAmount(): Boolean {
        val minAmount = giftCardPublishViewModel.minAmount?.toDoubleOrNull()
        val maxAmount = giftCardPublishViewModel.maxAmount?.toDoubleOrNull()
        return !giftCardPublishViewModel.exactAmounts.value.isNullOrEmpty() ||
                (minAmount != null && minAmount >= minAmountLeft && maxAmount != null && maxAmount > minAmount)
    }


    /**
     * Only buy ads need a payment time; for them the stored text must be a whole number inside the
     * current window.
     */
    private fun checkPaymentTime(): Boolean {
        return giftCardPublishViewModel.advertisementType.value != "BUY" ||
                giftCardPublishViewModel.paymentTimeLimit?.toIntOrNull()?.let { paymentTime ->
                    paymentTime in minPaymentLimitTime..maxPaymentLimitTime
                } ?: false
    }

    /**
     * The inner return leaves the function with the range result; a missing rate fails, and 0.9
     * passes for buy ads but fails otherwise.
     */
    private fun checkRate(): Boolean {
        return giftCardPublishViewModel.rate.value?.let {
            return rateLeft <= it && it <= rateRight
        } ?: false
    }

    override fun getAdvertisementPaymentType(): String {
        // Throws if the ad type has not been chosen yet.
        return giftCardPublishViewModel.advertisementType.value!!
    }

    override fun getCryptoCurrency(): String? {
        return giftCardPublishViewModel.cryptoCurrency.value
    }

    override fun getWarningTextView(): TextView {
        return binding.tvWarning
    }

    /**
     * Re-run on return to this step so the warning and Next reflect values changed elsewhere.
     */
    override fun onResume() {
        super.onResume()
        updateWarningView()
        checkInputCompletion()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewData()
        binding.btnPrevious.setOnClickListener {
            // Steps are indexed by number, so back and forward are simply one less and one more
            // than the current step.
            publishContainerViewModel.setStep(publishContainerViewModel.currentStep.value!! - 1)
        }
        binding.btnNext.setOnClickListener {
            publishContainerViewModel.setStep(publishContainerViewModel.currentStep.value!! + 1)
        }

        // 溢价/汇率提示
        binding.ivDiscountTip.setOnClickListener {
            // The discount example text depends on whether the ad is a buy ad.
            val text = if (giftCardPublishViewModel.isBuy())
                getString(R.string.otc_ad_buy_discount_example) else getString(R.string.otc_ad_sell_discount_example)
            showTips(
                it,
                getString(R.string.otc_ad_publish_label_discount),
                text
            )
        }
        binding.ivPriceTip.setOnClickListener {
            if (giftCardPublishViewModel.isBuy()) {
                showTips(
                    it,
                    getString(R.string.otc_ad_publish_tip_title_price_max),
                    getString(R.string.otc_ad_publish_tip_content_price_max)
                )
            } else {
                showTips(
                    it,
                    getString(R.string.otc_ad_publish_tip_title_price_min),
                    getString(R.string.otc_ad_publish_tip_content_price_min)
                )
            }
        }
        binding.ivPublishPriceTip.setOnClickListener {
            val text = getString(R.string.otc_ad_publish_tip_content_publish_price_discount)
            showTips(
                it,
                getString(R.string.otc_ad_publish_tip_title_publish_price),
                text
            )
        }

        // NumberValueFilter here is built with setScale(3), while the other price field uses
        // setScale(2).
        binding.etRate.filters =
            arrayOf<InputFilter>(
                NumberValueFilter(
                    false,
                    true
                ).setScale(3)
            )

        // Waits until typing has paused for 300 ms, and mapLatest cancels an evaluation that is
        // still running when newer text arrives.
        binding.etRate.doAfterTextChangeFlow()
            .debounce(300)
            .mapLatest { text ->
                val rate = text.toString().toDoubleOrNull()
                giftCardPublishViewModel.updateRate(rate)
                // Text that does not parse counts as an error, as does any value outside
                // rateLeft..rateRight inclusive.
                setRateError(rate == null || rate < rateLeft || rate > rateRight)
                checkInputCompletion()
            }
            .catch { }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.etPaymentTimeLimit.filters =
            arrayOf<InputFilter>(NumberValueFilter(false, false))

        // Without debounce, every keystroke is stored and validated at once.
        binding.etPaymentTimeLimit.doAfterTextChangeFlow()
            .mapLatest { text ->
                giftCardPublishViewModel.paymentTimeLimit = text.toString()
                setPaymentTimeLimitError(!checkPaymentTime())
                checkInputCompletion()
            }
            .catch { }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // AMOUNT_MAX_LENGTH caps the amount fields at 9 characters.
        binding.etMinAmount.filters =
            arrayOf<InputFilter>(
                NumberValueFilter(false, false),
                InputFilter.LengthFilter(AMOUNT_MAX_LENGTH)
            )

        // The raw text is stored even when invalid, so checkAmount and getMinAmountLeft later see
        // what the user typed.
        binding.etMinAmount.doAfterTextChangeFlow()
            .debounce(300)
            .mapLatest { text ->
                giftCardPublishViewModel.minAmount = text.toString()
                val minAmount = text.toString().toDoubleOrNull()
                setMinAmountError(minAmount == null || minAmount < minAmountLeft)
                checkInputCompletion()
            }
            .catch { }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.etMaxAmount.filters =
            arrayOf<InputFilter>(
                NumberValueFilter(false, false),
                InputFilter.LengthFilter(AMOUNT_MAX_LENGTH)
            )

        // The maximum must be a number strictly above the stored minimum; when no minimum is
        // stored, any number passes this check.
        binding.etMaxAmount.doAfterTextChangeFlow()
            .debounce(300)
            .mapLatest { text ->
                giftCardPublishViewModel.maxAmount = text.toString()
                val maxAmount = text.toString().toDoubleOrNull()
                val minAmount = giftCardPublishViewModel.minAmount?.toDoubleOrNull()
                setMaxAmountError(maxAmount == null || (minAmount != null && maxAmount <= minAmount))
                checkInputCompletion()
            }
            .catch { }
            .launchIn(viewLifecycleOwner.lifecycleScope)


        binding.etMaxMinPrice.filters =
            arrayOf<InputFilter>(NumberValueFilter(false, true).setScale(2))

        // Stores the price before validating it against the reference price; a failing check also
        // shows the range message.
        binding.etMaxMinPrice.doAfterTextChangeFlow()
            .mapLatest { text ->
                giftCardPublishViewModel.maxMinPrice = text.toString()
                if (minMaxPriceCalculator.isValid(
                        text.toString().toBigDecimalOrNull(),
                        giftCardPublishViewModel.referencePrice.value?.toBigDecimalOrNull()
                    )
                ) {
                    setMinMaxPriceError(false)
                } else {
                    setMinMaxPriceError(true, getMinMaxPriceErrorText())
                }
                checkInputCompletion()
            }
            .catch { }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // The range layout starts visible to match the first tab, since the listener below is
        // attached only after the tabs exist.
        binding.laLimitRange.visibility = View.VISIBLE
        binding.laLimitExact.visibility = View.GONE

        binding.tabLayout.addTab(
            binding.tabLayout.newTab().setText(R.string.ad_publish_gift_card_tab_text1)
        )
        binding.tabLayout.addTab(
            binding.tabLayout.newTab().setText(R.string.ad_publish_gift_card_tab_text2)
        )
        // Tab 0 shows the min/max range inputs and any other tab shows the exact-amount list.
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    binding.laLimitRange.visibility = View.VISIBLE
                    binding.laLimitExact.visibility = View.GONE
                } else {
                    binding.laLimitRange.visibility = View.GONE
                    binding.laLimitExact.visibility = View.VISIBLE
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        // The dialog gets every preset amount and a copy of the current selection, so it does not
        // share the view model's list.
        binding.btnPaymentMethod.setOnClickListener {
            chooseExactAmountDialog =
                ChooseExactAmountDialog.newInstance(
                    exactAmountList,
                    giftCardPublishViewModel.exactAmounts.value?.let { ArrayList(it) }
                        ?: arrayListOf()
                )
            chooseExactAmountDialog?.onItemSelectedListener = { items -> items.forEach { item ->
                    chooseExactAmountDialog?.dismiss()
                    // An item is added only when the list exists, does not already contain it and
                    // holds fewer than 10 entries.
                    if (giftCardPublishViewModel.exactAmounts.value?.contains(item) == false && giftCardPublishViewModel.exactAmounts.value?.size?.let { it >= 10 } == false) {
                        giftCardPublishViewModel.addExactAmount(item)
                    }
                } }
            chooseExactAmountDialog?.show(parentFragmentManager, "ChooseExactDialog")
        }

        // Observers are registered last, so their first values arrive once the view lifecycle is
        // started, after all listeners are in place.
        registerObserver()
    }

    /**
     * Anchors the popup to the tapped tip icon.
     */
    private fun showTips(view: View, title: String, content: String) {
        AlertPopup.show(requireActivity(), view, title, content, -10)
    }

    companion object {
        /**
         * Fixed denominations offered by the exact-amount dialog.
         */
        private val exactAmountList = arrayListOf<String>(
            "10",
            "25",
            "50",
            "100",
            "150",
            "200",
            "300",
            "500",
            "1000",
            "2000"
        )
        const val GIFT_CARD_AMOUNT_MIN = 10
        /**
         * Used by the LengthFilter on both amount fields.
         */
        const val AMOUNT_MAX_LENGTH = 9
    }
}
