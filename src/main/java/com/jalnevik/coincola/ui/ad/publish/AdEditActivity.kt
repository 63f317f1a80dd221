/*
 * Edits an existing trading advertisement passed in through the intent and can also switch its
 * listing status on or off. onCreate hands the detail to AdPublishViewModel, wires every input to
 * a setter on that view model and then registers LiveData observers, the first of which
 * (onAdvertiseDetailLoaded) fills the form and shows either the gift-card panels or the general
 * panels. Each input change stores its value in the view model, refreshes inline error states and
 * reruns updateSubmitState, which enables the submit button only when every check passes.
 * Submitting observes editAdvertisement, and the status button runs toggleStatus in a coroutine.
 * On success, both paths request a list-refresh broadcast and then open the manage screen and
 * finish.
 */
package com.jalnevik.coincola.ui.ad.publish

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.model.config.AppConfig2
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdPublishResponse
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.ui.ad.adapter.AdPublishExactAdapter
import com.jalnevik.coincola.ui.ad.adapter.AdPublishPaymentAdapter
import com.jalnevik.coincola.ui.ad.adapter.AdPublishTagAdapter
import com.jalnevik.coincola.ui.ad.dialog.ChooseExactAmountDialog
import com.jalnevik.coincola.ui.ad.dialog.ChooseLabelDialog
import com.jalnevik.coincola.ui.ad.manage.AdPublishManageActivity
import com.jalnevik.coincola.ui.ad.publish.vm.AdPublishViewModel
import com.jalnevik.coincola.ui.common.CountryChooseActivity
import com.jalnevik.coincola.ui.common.GiftPaymentSingleChooseActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.DecimalUtils
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.utils.TradeTypeConverter
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.view.pop.AlertPopup
import com.jalnevik.coincola.view.postSetSelection
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.ActivityAdEditBinding
import com.jalnevik.coincola.databinding.AdEditBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.text.NumberFormat

class AdEditActivity : BasePublishActivity<ActivityAdEditBinding>() {

    /**
     * Read from the intent in onCreate with !!, so starting this screen without the KEY_AD_DETAIL
     * extra throws. onAdvertisementStatusChanged writes its status field in place.
     */
    private lateinit var adDetailBean: AdvertiseDetailBean
    /**
     * Single source of form state. Every text watcher writes into it, and every observer in
     * onObserveViewModel reads back from it.
     */
    private val adEditViewModel by viewModels<AdPublishViewModel>()
    /**
     * Optional source tag from newIntent. It is passed to EventTracker2 only for the "modify"
     * event; the status-toggle event sends null instead.
     */
    private var fromPage: String? = null

    /**
     * Lowest allowed single-order minimum amount. It is 10 until the coroutine in loadMinAmount
     * replaces it with the configured value for the ad type and currency. checkPriceRange and both
     * min-amount error setters compare against it.
     */
    internal var minPrice = 10.0f
    /**
     * Upper bound of the gift-card rate range marginRate..minRate. onAdvertiseDetailLoaded sets it
     * to 1.0 for BUY ads and 0.8 otherwise, so before the detail arrives the range is 0.001..0.8.
     */
    private var minRate = 0.8
    /**
     * Lower bound of the gift-card rate range. The etRate watcher and checkMarginRange both test
     * `rate in marginRate..minRate`, so 0.001 itself is accepted.
     */
    private var marginRate = 0.001

    /**
     * 付款时限下限
     */
    private var minDigits: Int = 0

    /**
     * 付款时限上限
     */
    private var maxDigits: Int = 0

    /**
     * Built in initCalculator only for the "GIFT_CARD" and "GENERAL" templates. When it is null,
     * the limit-price field is never marked in error, and updateSubmitState treats the limit price
     * as valid.
     */
    private var minMaxPriceCalculator: MinMaxPriceCalculator? = null

    /**
     * 交易方向
     */
    private var adPublishType: String? = null

    /**
     * Held in a field so that its own selection listener can dismiss it after storing the chosen
     * amounts in the view model.
     */
    private var chooseExactAmountDialog: ChooseExactAmountDialog? = null

    /**
     * Kept for the same reason as chooseExactAmountDialog: the listener set on the new instance
     * dismisses it through this field.
     */
    private var chooseLabelDialog: ChooseLabelDialog? = null

    companion object {

        /**
         * Extra key for the AdvertiseDetailBean. It must match between newIntent and the read in
         * onCreate.
         */
        private const val KEY_AD_DETAIL = "ad_detail"

        /**
         * Extra key for the optional source tag. onCreate reads it with getStringExtra, which
         * yields null when newIntent skipped it.
         */
        private const val KEY_FROM = "from"

        /**
         * Builds the launch intent. The detail is always added, but `from` is added only when
         * non-null, so a missing source and a null source both reach fromPage as null.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            advertiserDetailBean: AdvertiseDetailBean,
            from: String?
        ): Intent {
            val intent = Intent(context, AdEditActivity::class.java)
            intent.putExtra(KEY_AD_DETAIL, advertiserDetailBean)
            from?.let { intent.putExtra(KEY_FROM, it) }
            return intent
        }

        /**
         * Scale handed to the NumberValueFilter on the general margin field.
         */
        private const val SCALE_MARGIN = 2

        /**
         * Scale handed to the NumberValueFilter on the gift-card rate field.
         */
        private const val SCALE_RATE = 3

        /**
         * Fixed set of face values offered by ChooseExactAmountDialog. The current selection from
         * exactAmounts() is passed alongside it, so the dialog receives both the choices and what
         * is already picked.
         */
        private val EXACT_AMOUNTS = arrayListOf("10", "25", "50", "100", "150", "200", "300", "500", "1000", "2000")
    }

    /**
     * The Activity Result API requires launchers to be registered before the activity reaches
     * STARTED, which is why all three are property initializers rather than being created inside
     * click handlers.
     */
    private val countryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onCountryResult(this, it) }

    /**
     * Carries the multi-select payment result back to onPaymentsResult, which forwards a non-null
     * list into the view model.
     */
    private val paymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onPaymentsResult(this, it) }

    /**
     * Carries the single gift-card provider choice back to onProviderResult.
     */
    private val providerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onProviderResult(this, it) }

    /**
     * Toggles the limit-price error text and the error background together. tipText comes from
     * getPriceRangeText, which is null when the ad price is not numeric; in that case the error
     * shows with empty text.
     */
    private fun setPriceErrorState(hasError: Boolean, tipText: String? = null) {
        if (hasError) {
            binding.tvMaxMinPriceError.visibility = View.VISIBLE
            binding.tvMaxMinPriceError.text = tipText
            binding.etMaxMinPrice.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.tvMaxMinPriceError.visibility = View.GONE
            binding.etMaxMinPrice.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    /**
     * Shows only the visibility and background of the margin error. Its text is set once in
     * onCreate with the currency-specific bounds.
     */
    private fun setMarginErrorState(hasError: Boolean) {
        if (hasError) {
            binding.laPaymentGeneral.tvMarginError.visibility = View.VISIBLE
            binding.laPaymentGeneral.laMargin.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.laPaymentGeneral.tvMarginError.visibility = View.GONE
            binding.laPaymentGeneral.laMargin.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    /**
     * Every tip icon in this screen routes through here, so title and content are the only values
     * that change between tips.
     */
    private fun showAdPublishExplainDialog(view: View, title: String, content: String) {
        AlertPopup.show(this, view, title, content, -10)
    }

    /**
     * Chooses the buy or the sell example text from the view model's isBuy, under the same
     * discount title.
     */
    private fun onAmountErrorSwitch(view: View) {
        val s = if (adEditViewModel.isBuy()) {
            getString(R.string.otc_ad_buy_discount_example)
        } else {
            getString(R.string.otc_ad_sell_discount_example)
        }
        showAdPublishExplainDialog(
            view,
            title = getString(R.string.otc_ad_publish_label_discount),
            content = s
        )
    }

    /**
     * 选择礼品卡支付方式
     */
    private fun onBankLabelClick(view: View) {
        // Passes the code of the currently selected provider (null when none is chosen) so the
        // chooser starts from the current value. The result comes back through providerLauncher.
        providerLauncher.launch(
            GiftPaymentSingleChooseActivity.createIntent(
                this,
                adEditViewModel.selectedProvider().value?.code,
                "ad_publish",
                false
            )
        )
    }

    /**
     * 选择标签
     */
    private fun onLabelClick(view: View) {
        // allTags().value is dereferenced with !!, so this click throws if the tag list has not
        // been delivered yet. The currently selected tags may be null and are passed through as
        // they are.
        chooseLabelDialog = ChooseLabelDialog.newInstance(
            adEditViewModel.allTags().value!!, adEditViewModel.selectedTags().value
        ).apply {
            onItemSelectedListener = {
                adEditViewModel.setSelectedTags(it)
                chooseLabelDialog?.dismiss()
            }
        }
        chooseLabelDialog!!.show(supportFragmentManager, "ChooseLabelDialog")
    }

    private fun onExactAmountClick(view: View, laGiftCardAmountLimit: AdEditBinding) {
        //弹框处理
        chooseExactAmountDialog =
            ChooseExactAmountDialog.newInstance(EXACT_AMOUNTS, adEditViewModel.exactAmounts().value).apply {
                // Storing the choice makes the exactAmounts observer refresh the chips and the
                // button and rerun updateSubmitState.
                onItemSelectedListener = {
                    adEditViewModel.setExactAmounts(it)
                    chooseExactAmountDialog?.dismiss()
                }
            }
        chooseExactAmountDialog!!.show(supportFragmentManager, "ChooseExactDialog")
    }

    private fun onPriceTipClick(view: View) {
        showAdPublishExplainDialog(
            view,
            title = getString(R.string.otc_ad_publish_tip_title_publish_price),
            content = getString(R.string.otc_ad_publish_tip_content_publish_price_margin)
        )
    }

    /**
     * Writing the new margin into etMargin fires that field's watcher, which calls setMargin,
     * checkMarginError and updateSubmitState, so the button path and typing path share the same
     * validation. The caret is then moved to the end.
     */
    private fun onMarginDecreaseClick(view: View) {
        adEditViewModel.decreaseMargin()
        binding.laPaymentGeneral.etMargin.setText(adEditViewModel.margin().toString())
        val length = binding.laPaymentGeneral.etMargin.length()
        binding.laPaymentGeneral.etMargin.postSetSelection(length)
    }

    /**
     * Same path as onMarginDecreaseClick but increases the margin. Validation again happens
     * through the etMargin watcher triggered by setText.
     */
    private fun onMarginIncreaseClick(view: View) {
        adEditViewModel.increaseMargin()
        binding.laPaymentGeneral.etMargin.setText(adEditViewModel.margin().toString())
        val length = binding.laPaymentGeneral.etMargin.length()
        binding.laPaymentGeneral.etMargin.postSetSelection(length)
    }

    private fun onPaymentsClick(view: View) {
        // Copies the current selection into an ArrayList for the chooser intent. It is null when
        // nothing has been selected yet.
        val list = adEditViewModel.selectedPayments().value?.let { ArrayList(it) }
        paymentLauncher.launch(
            PaymentMultipleChoiceActivity.createIntent(this, list)
        )
    }

    /**
     * Submission goes through observeSubmit, which observes editAdvertisement and routes the
     * outcome through the RequestCallback there.
     */
    private fun onPublishClick(view: View) {
        observeSubmit()
    }

    private fun onSettingsClick(view: View) {
        showAdPublishExplainDialog()
    }

    @SuppressLint("SetTextI18n")
    private fun onObserveViewModel() {
        // The first detail delivery populates the entire form, including payment-time bounds, rate
        // bounds and which panels are visible. The remaining observers only refresh their own
        // fields.
        adEditViewModel.adDetail().observe(this, ::onAdvertiseDetailLoaded)
        adEditViewModel.countryCode().observe(this) {
            binding.laPaymentGeneral.tvCountry.text = it
        }
        // The adapter is cast to its concrete type, so rvPayments must already have its adapter
        // when a value arrives; onCreate installs adapters before calling this method. An empty
        // list switches the button to the solid "add" style, and a non-empty one switches it to
        // the outlined "edit" style.
        adEditViewModel.selectedPayments().observe(this) {
            (binding.laPaymentGeneral.rvPayments.adapter as AdPublishPaymentAdapter).setList(it)
            if (it.isNotEmpty()) {
                binding.laPaymentGeneral.btnPayments.setBackgroundResource(R.drawable.shape_middle_round_stroke_blue)
                binding.laPaymentGeneral.btnPayments.setTextColor(ContextCompat.getColor(this, R.color.blue_primary))
                binding.laPaymentGeneral.btnPayments.setText(R.string.ad_publish_payment_method_edit)
            } else {
                binding.laPaymentGeneral.btnPayments.setBackgroundResource(R.drawable.shape_middle_round_solid_blue)
                binding.laPaymentGeneral.btnPayments.setTextColor(ContextCompat.getColor(this, R.color.white))
                binding.laPaymentGeneral.btnPayments.setText(R.string.ad_publish_payment_method_add)
            }
            updateSubmitState()
        }

        // Each provider choice updates the provider label and reruns updateSubmitState through
        // onProviderPicked.
        adEditViewModel.selectedProvider().observe(this) {
            onProviderPicked(it)
        }

        // Mirrors the payments observer for gift-card tags: chips refresh, the button flips
        // between the add and edit styles, and submit state is re-evaluated because
        // checkPaymentsSelected requires at least one tag.
        adEditViewModel.selectedTags().observe(this) {
            (binding.laPaymentGiftCard.rvTags.adapter as AdPublishTagAdapter).setList(it)
            if (it.isEmpty()) {
                binding.laPaymentGiftCard.btnTags.text = getString(R.string.ad_publish_payment_method_add)
                binding.laPaymentGiftCard.btnTags.setBackgroundResource(R.drawable.selector_btn_middle_round_solid_blue)
                binding.laPaymentGiftCard.btnTags.setTextColor(
                    ContextCompat.getColorStateList(
                        this,
                        R.color.selector_btn_text_white_to_grey
                    )
                )
            } else {
                binding.laPaymentGiftCard.btnTags.text = getString(R.string.ad_publish_payment_method_edit)
                binding.laPaymentGiftCard.btnTags.setBackgroundResource(R.drawable.select_btn_frame_blue)
                binding.laPaymentGiftCard.btnTags.setTextColor(
                    ContextCompat.getColorStateList(
                        this,
                        R.color.selector_btn_text_blue_to_white
                    )
                )
            }
            updateSubmitState()
        }

        // Exact amounts can satisfy checkPriceRange for gift cards even when the min/max range is
        // invalid, so every change re-evaluates submit state.
        adEditViewModel.exactAmounts().observe(this) {
            (binding.laGiftCardAmountLimit.rvExactAmounts.adapter as AdPublishExactAdapter).setList(it)
            if (it.isEmpty()) {
                binding.laGiftCardAmountLimit.btnExactAmounts.text = getString(R.string.ad_publish_payment_method_add)
                binding.laGiftCardAmountLimit.btnExactAmounts.setBackgroundResource(R.drawable.selector_btn_middle_round_solid_blue)
                binding.laGiftCardAmountLimit.btnExactAmounts.setTextColor(
                    ContextCompat.getColorStateList(
                        this,
                        R.color.selector_btn_text_white_to_grey
                    )
                )
            } else {
                binding.laGiftCardAmountLimit.btnExactAmounts.text = getString(R.string.ad_publish_payment_method_edit)
                binding.laGiftCardAmountLimit.btnExactAmounts.setBackgroundResource(R.drawable.select_btn_frame_blue)
                binding.laGiftCardAmountLimit.btnExactAmounts.setTextColor(
                    ContextCompat.getColorStateList(
                        this,
                        R.color.selector_btn_text_blue_to_white
                    )
                )
            }
            updateSubmitState()
        }

        // A numeric price is formatted with AmountFormatter. A non-numeric price is shown raw with
        // the currency appended to the price label, but the label is only written inside the
        // numeric branch below.
        adEditViewModel.adPrice().observe(this) {
            val marginPrice = it.toDoubleOrNull()
            val currency = adEditViewModel.currency()
            val priceText = if (marginPrice != null) {
                AmountFormatter.format(marginPrice, true) + currency
            } else {
                it + currency
            }
            //更新价格和出价
            if (marginPrice != null) {
                // Gift cards compute the offer from the rate and general ads compute it from the
                // margin. The result arrives through the yourOffer observer.
                if (adEditViewModel.advertisementType() == "GIFT_CARD") {
                    binding.laPaymentGiftCard.tvPrice.text = priceText
                    adEditViewModel.calculateYourOffer(marginPrice, adEditViewModel.rate())
                } else {
                    binding.laPaymentGeneral.tvPrice.text = priceText
                    adEditViewModel.calculateYourOffer(marginPrice, adEditViewModel.margin())
                }
            }

            //更新价格错误提示
            minMaxPriceCalculator?.let { calculator ->
                val isValid = calculator.isValid(
                    binding.etMaxMinPrice.text.toString().toBigDecimalOrNull(),
                    marginPrice?.let { price -> BigDecimal(price.toString()) }
                )
                // Revalidates the typed limit price against the new ad price. A limit that was
                // valid before can become invalid when the market moves.
                if (!isValid) {
                    setPriceErrorState(true, getPriceRangeText())
                } else {
                    setPriceErrorState(false)
                }
            }
        }

        // The conversion line appears only for NGN and a non-null value; in every other case both
        // panels' conversion views are hidden, so the panel not in use never shows a stale value.
        adEditViewModel.usdRate().observe(this) {
            if (it != null && adEditViewModel.currency() == "NGN") {
                if (adEditViewModel.advertisementType() == "GIFT_CARD") {
                    binding.laPaymentGiftCard.tvYourOfferConversionValue.visibility = View.VISIBLE
                    binding.laPaymentGiftCard.tvYourOfferConversionValue.text = "≈ " + AmountFormatter.format(
                        it,
                        true
                    ) + " ${adEditViewModel.currency()}/USD"
                } else {
                    binding.laPaymentGeneral.tvYourOfferConversionValue.visibility = View.VISIBLE
                    binding.laPaymentGeneral.tvYourOfferConversionValue.text = "≈ " + AmountFormatter.format(
                        it,
                        true
                    ) + " ${adEditViewModel.currency()}/USD"
                }
            } else {
                binding.laPaymentGiftCard.tvYourOfferConversionValue.visibility = View.GONE
                binding.laPaymentGeneral.tvYourOfferConversionValue.visibility = View.GONE
            }
        }

        // A null offer displays as "--" rather than a formatted amount.
        adEditViewModel.yourOffer().observe(this) {
            if (adEditViewModel.advertisementType() == "GIFT_CARD") {
                binding.laPaymentGiftCard.tvYourOffer.text = if (it == null) "--" else
                    AmountFormatter.format(it, true) + " ${adEditViewModel.currency()}"
            } else {
                binding.laPaymentGeneral.tvYourOffer.text = if (it == null) "--" else
                    AmountFormatter.format(it, true) + " ${adEditViewModel.currency()}"
            }
        }
    }

    /**
     * The four checks run in order and short-circuit, and then the message must be non-empty.
     * Finally the limit price is checked against the current ad price. A missing calculator counts
     * as valid, and any failure leaves the button disabled.
     */
    internal fun updateSubmitState() {
        var enabled = false
        if (checkPaymentsSelected() && checkMarginRange() && checkPriceRange() && checkAmountRange()) {
            //非空校验
            if (!adEditViewModel.message().isNullOrEmpty()) {
                //检查广告限价
                val isValid = minMaxPriceCalculator?.let { calculator ->
                    val marketPrice = binding.etMaxMinPrice.text.toString().toBigDecimalOrNull()
                    val totalAmount = adEditViewModel.adPrice().value?.toBigDecimalOrNull()
                    calculator.isValid(marketPrice, totalAmount)
                } ?: true
                if (isValid) {
                    enabled = true
                }
            }
        }
        binding.btnSubmit.isEnabled = enabled
    }

    /**
     * 检查付款时限
     */
    private fun checkAmountRange(): Boolean {
        // Only BUY ads are limited. With minDigits 15 and maxDigits 30, "30" passes, while "45" or
        // an empty field fails. SELL ads pass whatever is entered.
        fun checkLimit(): Boolean {
            val amount = adEditViewModel.paymentTimeLimit()?.toIntOrNull()
            return if (adEditViewModel.tradeType() == "BUY") {
                amount != null && amount in minDigits..maxDigits
            } else {
                true
            }
        }

        return checkLimit()
    }

    /**
     * 检查单笔限额范围
     */
    private fun checkPriceRange(): Boolean {
        // Both amounts come from the view model as strings. Empty or non-numeric text becomes null
        // and fails the range test.
        val min = adEditViewModel.minAmount()?.toDoubleOrNull()
        val max = adEditViewModel.maxAmount()?.toDoubleOrNull()
        val labels = adEditViewModel.exactAmounts().value

        // For gift cards, a valid range or any exact amount is enough. With minPrice 10, a min of
        // 5 fails, min 10 with max 10 fails because max must be strictly greater, and min 10 with
        // max 11 passes.
        return if (adEditViewModel.advertisementType() == "GIFT_CARD") {
            val isRangeValid = min != null && min >= minPrice && max != null && (max > min)
            val hasExactAmounts = !labels.isNullOrEmpty()
            isRangeValid || hasExactAmounts
        } else {
            min != null && min >= minPrice && max != null && (max > min)
        }
    }

    /**
     * 检查支付方式
     */
    private fun checkPaymentsSelected(): Boolean {
        // Gift cards need both a provider and at least one tag, while general ads need at least
        // one payment method. The type string decides which set of selections is checked.
        if (adEditViewModel.advertisementType() == "GIFT_CARD") {
            if (adEditViewModel.selectedProvider().value == null) {
                return false
            }
            if (adEditViewModel.selectedTags().value.isNullOrEmpty()) {
                return false
            }
        } else {
            if (adEditViewModel.selectedPayments().value.isNullOrEmpty()) {
                return false
            }
        }
        return true
    }

    /**
     * The text colour switches from the placeholder style to the normal colour once a provider is
     * known.
     */
    private fun onProviderPicked(provider: PaymentProvider) {
        binding.laPaymentGiftCard.tvPaymentProvider.text = provider.name
        binding.laPaymentGiftCard.tvPaymentProvider.setTextColor(ContextCompat.getColor(this, R.color.dark_new))
        //更新提交状态
        updateSubmitState()
    }

    /**
     * The message shows minPrice in the default-locale NumberFormat, so a minPrice of 10.0f reads
     * as "10".
     */
    private fun setGeneralMinError(hasError: Boolean) {
        if (hasError) {
            binding.laGeneralAmountLimit.tvMinAmountError.visibility = View.VISIBLE
            binding.laGeneralAmountLimit.tvMinAmountError.text = getString(
                R.string.otc_ad_publish_error_amount_min,
                NumberFormat.getInstance().format(minPrice)
            )
            binding.laGeneralAmountLimit.etMinAmount.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.laGeneralAmountLimit.tvMinAmountError.visibility = View.GONE
            binding.laGeneralAmountLimit.etMinAmount.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    /**
     * Marks the general max amount as not greater than the min. It is internal, unlike the min
     * setter.
     */
    internal fun setGeneralMaxError(hasError: Boolean) {
        if (hasError) {
            binding.laGeneralAmountLimit.tvMaxAmountError.visibility = View.VISIBLE
            binding.laGeneralAmountLimit.tvMaxAmountError.text = getString(R.string.otc_ad_publish_error_amount_compare)
            binding.laGeneralAmountLimit.etMaxAmount.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.laGeneralAmountLimit.tvMaxAmountError.visibility = View.GONE
            binding.laGeneralAmountLimit.etMaxAmount.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    /**
     * 礼品卡最小限额报错
     */
    private fun setGiftMinError(hasError: Boolean) {
        if (hasError) {
            binding.laGiftCardAmountLimit.tvMinAmountError.visibility = View.VISIBLE
            binding.laGiftCardAmountLimit.tvMinAmountError.text = getString(
                R.string.otc_ad_publish_error_amount_min,
                NumberFormat.getInstance().format(minPrice)
            )
            binding.laGiftCardAmountLimit.etMinAmount.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.laGiftCardAmountLimit.tvMinAmountError.visibility = View.GONE
            binding.laGiftCardAmountLimit.etMinAmount.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    /**
     * 礼品卡最大限额报错
     */
    internal fun setGiftMaxError(hasError: Boolean) {
        if (hasError) {
            binding.laGiftCardAmountLimit.tvMaxAmountError.visibility = View.VISIBLE
            binding.laGiftCardAmountLimit.tvMaxAmountError.text = getString(R.string.otc_ad_publish_error_amount_compare)
            binding.laGiftCardAmountLimit.etMaxAmount.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.laGiftCardAmountLimit.tvMaxAmountError.visibility = View.GONE
            binding.laGiftCardAmountLimit.etMaxAmount.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    /**
     * 检查利润率是否超出范围
     */
    private fun checkMarginError(margin: Double?) {
        // Bounds are inclusive: -50.0 and 150.0 for NGN, or 100.0 for other currencies, show no
        // error. A null margin hides the error, yet checkMarginRange still fails on null, so the
        // button stays disabled.
        if (margin != null) {
            if (margin < -50.0) {
                setMarginErrorState(true)
            } else if (adEditViewModel.currency() == "NGN" && margin > 150.0) {
                setMarginErrorState(true)
            } else if (adEditViewModel.currency() != "NGN" && margin > 100.0) {
                setMarginErrorState(true)
            } else {
                setMarginErrorState(false)
            }
        } else {
            setMarginErrorState(false)
        }
    }

    /**
     * 检查兑换率或利润率范围
     */
    private fun checkMarginRange(): Boolean {
        // Gift cards check the rate in marginRate..minRate, and a null rate fails. General ads
        // check the margin in -50.0..max, with max 150.0 for NGN and 100.0 otherwise, which
        // matches checkMarginError.
        fun checkLimitValue(): Boolean {
            return if (adEditViewModel.advertisementType() == "GIFT_CARD") {
                adEditViewModel.rate()?.let {
                    it in marginRate..minRate
                } ?: false
            } else {
                val min: Double = -50.0
                val max: Double = if (adEditViewModel.currency() != "NGN") {
                    100.0
                } else {
                    150.0
                }
                val price = adEditViewModel.margin()
                //是NGN的时候是150
                return price != null && price in min..max
            }
        }

        return checkLimitValue()
    }

    /**
     * Mirrors setMarginErrorState for the gift-card rate field. Its error text is set in
     * onAdvertiseDetailLoaded with the current bounds.
     */
    private fun setRateErrorState(hasError: Boolean) {
        if (hasError) {
            binding.laPaymentGiftCard.tvRateError.visibility = View.VISIBLE
            binding.laPaymentGiftCard.etRate.setBackgroundResource(R.drawable.new_input_background_error_4)
        } else {
            binding.laPaymentGiftCard.tvRateError.visibility = View.GONE
            binding.laPaymentGiftCard.etRate.setBackgroundResource(R.drawable.new_input_background_4)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun onAdvertiseDetailLoaded(advertiserDetail: AdvertiseDetailBean) {
        // TradeTypeConverter turns the raw trade type into the "BUY"/other value that drives the
        // rest of this method, checkAmountRange and onPriceTipMax.
        adPublishType = TradeTypeConverter.convert(advertiserDetail.trade_type)
        // adPublishType is first set here. getPublishTitle and onPriceTipMax depend on the detail
        // having been delivered.
        maxDigits = AppConfig.instance.tradeConfig().maxPaymentTime(
                advertiserDetail.advertisement_type,
                advertiserDetail.currency
            )
        // Both bounds come from trade config for this ad type and currency. They feed the hint
        // here and the range check in checkAmountRange.
        minDigits = AppConfig.instance.tradeConfig().minPaymentTime(
                advertiserDetail.advertisement_type,
                advertiserDetail.currency
            )
        binding.etPaymentTimeLimit.hint = getString(
            R.string.ad_publish_payment_time_limit_hint,
            minDigits.toString(),
            maxDigits.toString()
        )

        // Only one pair of panels is visible at a time. Gift cards show the rate and provider
        // panels, and all other types show the margin and payment-method panels.
        if (advertiserDetail.advertisement_type == "GIFT_CARD") {
            binding.laPaymentGiftCard.root.visibility = View.VISIBLE
            binding.laGiftCardAmountLimit.root.visibility = View.VISIBLE
            binding.laPaymentGeneral.root.visibility = View.GONE
            binding.laGeneralAmountLimit.root.visibility = View.GONE

            // minRate must be set before the hint and error strings below, because they print it.
            // For a BUY ad they read 0.001 to 1.0.
            minRate = if (adPublishType == "BUY") 1.0 else 0.8
            // 兑换率
            binding.laPaymentGiftCard.etRate.hint = getString(
                R.string.ad_publish_gift_card_rate_hint,
                marginRate.toString(),
                minRate.toString()
            )
            binding.laPaymentGiftCard.tvRateError.text = getString(
                R.string.ad_publish_gift_card_rate_error_tips,
                marginRate.toString(),
                minRate.toString()
            )

            // Only the first provider's name is shown. If there are none, the label is blank.
            binding.laPaymentGiftCard.tvPaymentProvider.text =
                advertiserDetail.payment_providers?.firstOrNull()?.name ?: ""
            // setText fires the etRate watcher from onCreate, so the loaded rate is stored in the
            // view model and validated immediately.
            advertiserDetail.discount_rate?.let {
                binding.laPaymentGiftCard.etRate.setText(it)
            }

            binding.laGiftCardAmountLimit.tvMinAmountCurrency.text = advertiserDetail.currency
            binding.laGiftCardAmountLimit.tvMaxAmountCurrency.text = advertiserDetail.currency
            val exactAmounts = advertiserDetail.exact_amounts
            // An ad without exact amounts opens in range mode with its min and max filled in.
            // Otherwise it opens on the exact-amount tab.
            if (exactAmounts.isNullOrEmpty()) {
                //区间限额
                binding.laGiftCardAmountLimit.laLimitRange.visibility = View.VISIBLE
                binding.laGiftCardAmountLimit.laLimitExact.visibility = View.GONE
                // TabLayout auto-selects the first tab added, so selecting tab 0 here does not
                // fire onTabSelected. That is why the range/exact visibility is also set directly
                // just above.
                binding.laGiftCardAmountLimit.tabLimit.getTabAt(0)?.select()
                binding.laGiftCardAmountLimit.etMinAmount.setText(advertiserDetail.min_amount?.toPlainString())
                binding.laGiftCardAmountLimit.etMaxAmount.setText(advertiserDetail.max_amount?.toPlainString())
            } else {
                //定额
                binding.laGiftCardAmountLimit.laLimitRange.visibility = View.GONE
                binding.laGiftCardAmountLimit.laLimitExact.visibility = View.VISIBLE
                binding.laGiftCardAmountLimit.tabLimit.getTabAt(1)?.select()
            }
        } else {
            binding.laPaymentGeneral.root.visibility = View.VISIBLE
            binding.laGeneralAmountLimit.root.visibility = View.VISIBLE
            binding.laPaymentGiftCard.root.visibility = View.GONE
            binding.laGiftCardAmountLimit.root.visibility = View.GONE

            //利润率
            advertiserDetail.margin?.let { binding.laPaymentGeneral.etMargin.setText(it) }

            binding.laGeneralAmountLimit.tvMinAmountCurrency.text = advertiserDetail.currency
            //单笔限额
            binding.laGeneralAmountLimit.tvMaxAmountCurrency.text = advertiserDetail.currency
            // General ads must carry both min_amount and max_amount; the !! throws if either is
            // missing. Their text flows through the amount watchers into the view model.
            binding.laGeneralAmountLimit.etMinAmount.setText(advertiserDetail.min_amount!!.toPlainString())
            binding.laGeneralAmountLimit.etMaxAmount.setText(advertiserDetail.max_amount!!.toPlainString())

            binding.laPaymentGeneral.tvCountry.text = advertiserDetail.country_code
            // The country picker is wired only for general ads, inside this branch.
            binding.laPaymentGeneral.laCountry.setOnClickListener {
                onCountryClick(this, it)
            }
        }

        // BUY ads show the payment-time field and a maximum-price title. Other ads hide the time
        // field and use a minimum-price title. The description text uses the opposite side of the
        // trade.
        if (adPublishType == "BUY") {
            binding.laPaymentTimeLimit.visibility = View.VISIBLE
            advertiserDetail.payment_window_minutes?.let {
                binding.etPaymentTimeLimit.setText(it.toInt().toString())
            }
            binding.tvMaxMinPriceTitle.setText(R.string.ad_publish_max_price_title)
            binding.titleBar.setTextCenter(
                getString(
                    R.string.ad_edit_title,
                    getString(R.string.common_buy),
                    advertiserDetail.crypto_currency
                )
            )
            // A stored limit of zero is shown as an empty field rather than "0", so the user sees
            // no limit set.
            advertiserDetail.max_price?.let {
                if (DecimalUtils.isZero(it)) {
                    binding.etMaxMinPrice.setText("")
                } else {
                    binding.etMaxMinPrice.setText(it.toPlainString())
                }
            }
            binding.tvAdType.text = getString(R.string.common_buy) + advertiserDetail.crypto_currency
            binding.tvAdTypeDesc.text = getString(
                R.string.ad_publish_ad_type_desc,
                getString(R.string.common_sell),
                advertiserDetail.crypto_currency
            )
        } else {
            binding.laPaymentTimeLimit.visibility = View.GONE
            binding.tvMaxMinPriceTitle.setText(R.string.ad_publish_min_price_title)
            binding.titleBar.setTextCenter(
                getString(
                    R.string.ad_edit_title,
                    getString(R.string.common_sell),
                    advertiserDetail.crypto_currency
                )
            )
            advertiserDetail.min_price?.let {
                if (DecimalUtils.isZero(it)) {
                    binding.etMaxMinPrice.setText("")
                } else {
                    binding.etMaxMinPrice.setText(it.toPlainString())
                }
            }
            binding.tvAdType.text = getString(R.string.common_sell) + advertiserDetail.crypto_currency
            binding.tvAdTypeDesc.text = getString(
                R.string.ad_publish_ad_type_desc,
                getString(R.string.common_buy),
                advertiserDetail.crypto_currency
            )
        }

        binding.tvMaxMinPriceCurrency.text = advertiserDetail.currency
        binding.tvCryptoCurrency.text = advertiserDetail.crypto_currency
        binding.tvFiatCurrency.text = advertiserDetail.currency

        // Setting the message fires its watcher, which stores the text in the view model, and the
        // message must be non-empty for updateSubmitState to enable submit.
        binding.etAdMessage.setText(advertiserDetail.message)
        binding.switchRequireIdentification.isChecked = advertiserDetail.require_identification == true
    }

    /**
     * Wraps the current country code in a CountryContainer with an empty second value, or passes
     * null when none is set. The result returns through countryLauncher.
     */
    private fun onCountryClick(activity: AdEditActivity, it: View) {
        activity.countryLauncher.launch(
            CountryChooseActivity.createIntent(
                activity,
                "OTC_GENERAL",
                adEditViewModel.countryCode().value?.let {
                    CountryContainer(it, "")
                },
                false
            )
        )
    }

    //支付方式更改
    private fun onProviderResult(activity: AdEditActivity, it: ActivityResult) {
        // Cancelled results, missing data and a missing "result_payment" extra all return silently
        // and keep the previous provider.
        if (it.resultCode != Activity.RESULT_OK) return
        val result = it.data ?: return
        val provider =
            result.getParcelableExtra<PaymentProvider>("result_payment")
                ?: return
        adEditViewModel.setSelectedProvider(provider)
    }

    private fun initCalculator(templateCode: String, tradeType: String, currency: String) {
        // Both known templates currently build an identical calculator primed with trade type and
        // currency. Any other template leaves it null, which turns off limit-price validation
        // everywhere.
        minMaxPriceCalculator = when (templateCode) {
            "GIFT_CARD" -> MinMaxPriceCalculator().also {
                it.update(tradeType, currency)
            }
            "GENERAL" -> MinMaxPriceCalculator().also {
                it.update(tradeType, currency)
            }
            else -> null
        }
    }

    private fun observeSubmit() {
        // A new observer is attached on each call. Its callbacks show the loading dialog on start
        // and dismiss it on finish, whichever outcome happens in between.
        adEditViewModel.editAdvertisement().observe(this, object : RequestCallback<AdPublishResponse> {
            override fun onError(e: Throwable) {
                val msg = e.message ?: getString(R.string.chat_connection_failure)
                showToast(msg)
            }

            override fun onStart() {
                showLoadingDialog()
            }

            // Codes 3006, 3012 and 3013 get a modal message dialog. All other failure codes show
            // only a toast.
            override fun onFailure(code: Int, message: String, data: AdPublishResponse?) {
                // 特殊错误码以弹框提示
                if (code == 3006 || code == 3012 || code == 3013) {
                    DialogUtils.showMessageDialog(this@AdEditActivity, message)
                } else {
                    showToast(message)
                }
            }

            // The edit is tracked as "modify" with fromPage. The adDetail value is read with !!,
            // which onCreate made available through setAdDetail.
            override fun onSuccess(data: AdPublishResponse) {
                showToast(resources.getString(R.string.edited))
                val adDetail = adEditViewModel.adDetail().value!!
                EventTracker2.trackEvent(
                    adDetail.id,
                    TradeTypeConverter.convert(adDetail.trade_type),
                    adDetail.advertisement_type,
                    adDetail.crypto_currency,
                    adDetail.currency,
                    "modify",
                    fromPage,
                    null
                )
                // The list-refresh broadcast gets a 3000L delay, while the manage screen is opened
                // after 2500 ms, so the refresh request is the later of the two.
                BroadcastUtils.sendDelayed(
                    this@AdEditActivity,
                    "broadcast_advertisement_list_refresh",
                    3000L
                )
                // The delay lets the "edited" toast be seen before navigateToManage opens the
                // manage screen and finishes this activity.
                binding.root.postDelayed(
                    {
                        navigateToManage()
                    },
                    2500L
                )
            }

            override fun onCancel() {}

            override fun onFinish() {
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Runs in lifecycleScope so the config lookup is tied to this activity. Once it returns,
     * minPrice changes, the matching min-amount hint is updated and submit state is re-evaluated,
     * because checkPriceRange depends on minPrice.
     */
    private fun loadMinAmount(sp: String, coin: String) {
        lifecycleScope.launch {
            minPrice = AppConfig2.getMinAmount(sp, coin).toFloat()
            if ("GIFT_CARD" == sp) {
                binding.laGiftCardAmountLimit.etMinAmount.hint =
                    getString(
                        R.string.ad_publish_min_amount_hint,
                        NumberFormat.getInstance().format(minPrice)
                    )
            } else {
                binding.laGeneralAmountLimit.etMinAmount.hint =
                    getString(
                        R.string.ad_publish_min_amount_hint,
                        NumberFormat.getInstance().format(minPrice)
                    )
            }
            updateSubmitState()
        }
    }

    /**
     * Only the country code is kept. The countryCode observer then writes it to tvCountry.
     */
    private fun onCountryResult(activity: AdEditActivity, it: ActivityResult) {
        if (it.resultCode != Activity.RESULT_OK) return
        val result = it.data ?: return
        val country = result.getParcelableExtra<CountryContainer>("country") ?: return
        adEditViewModel.setCountryCode(country.code)
    }

    //支付方式
    private fun onPaymentsResult(activity: AdEditActivity, it: ActivityResult) {
        // A null list leaves the selection as it was. A non-null list, even an empty one, replaces
        // it and triggers the payments observer.
        if (it.resultCode != Activity.RESULT_OK) return
        val result = it.data ?: return
        val providerList =
            result.getParcelableArrayListExtra<PaymentProvider>("result_selected_payments")
        providerList?.let {
            adEditViewModel.setSelectedPayments(providerList)
        }
    }

    /**
     * Depends on adPublishType, which is assigned only in onAdvertiseDetailLoaded; calling this
     * earlier throws on !!.
     */
    override fun getPublishTitle(): String {
        return adPublishType!!
    }

    override fun isPublishRestricted(): Boolean {
        return true
    }

    /**
     * Returns null when the ad price is missing or not numeric. The !! is reached only from inside
     * minMaxPriceCalculator?.let blocks, so the calculator is non-null there. BUY uses the
     * max-price wording, and other types use the min-price wording.
     */
    private fun getPriceRangeText(): String? {
        val marketPrice =
            adEditViewModel.adPrice().value?.toBigDecimalOrNull()
                ?: return null
        val min = minMaxPriceCalculator!!.minPrice(marketPrice).toPlainString()
        val max = minMaxPriceCalculator!!.maxPrice(marketPrice).toPlainString()
        return if (adEditViewModel.tradeType() == "BUY") {
            getString(R.string.otc_ad_publish_error_price_max, min, max, adEditViewModel.currency())
        } else {
            getString(R.string.otc_ad_publish_error_price_min, min, max, adEditViewModel.currency())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The detail must be handed to the view model before initCalculator, which reads the type,
        // trade type and currency back from the view model.
        adDetailBean = intent.getParcelableExtra(KEY_AD_DETAIL)!!
        fromPage = intent.getStringExtra(KEY_FROM)
        adEditViewModel.setAdDetail(adDetailBean)
        initCalculator(
            adEditViewModel.advertisementType(),
            adEditViewModel.tradeType(),
            adEditViewModel.currency()
        )

        binding.titleBar.titleRightText.setOnClickListener {
            onSettingsClick(it)
        }
        binding.ivMaxMinPriceTip.setOnClickListener {
            onPriceTipMax(it)
        }
        // The button label names the action it would perform: take down when ACTIVE, and put up
        // otherwise.
        if (adDetailBean.status == "ACTIVE") {
            binding.btnStatus.text = getString(R.string.advertiser_manage_down)
        } else {
            binding.btnStatus.text = getString(R.string.advertiser_manage_up)
        }
        binding.btnStatus.setOnClickListener {
            onEditStatusClick(it)
        }
        binding.etAdMessage.textChangeWithAfter(lifecycleScope) {
            adEditViewModel.setMessage(it.toString())
            updateSubmitState()
        }
        binding.etPaymentTimeLimit.textChangeWithAfter(lifecycleScope) {
            adEditViewModel.setPaymentTimeLimit(it.toString())
            updateSubmitState()
        }

        // 是否要求实名认证
        binding.switchRequireIdentification.setOnCheckedChangeListener { _, isChecked ->
            onPublishSwitchChanged(isChecked)
        }

        // Stores the limit price and checks it against the current ad price right away. A missing
        // calculator skips the error display, but updateSubmitState still runs.
        binding.etMaxMinPrice.textChangeWithAfter(lifecycleScope, 300L) {
            adEditViewModel.setMaxMinPrice(it.toString())
            minMaxPriceCalculator?.let { calculator ->
                if (calculator.isValid(
                        it.toString().toBigDecimalOrNull(),
                        adEditViewModel.adPrice().value?.toBigDecimalOrNull()
                    )
                ) {
                    setPriceErrorState(false)
                } else {
                    setPriceErrorState(true, getPriceRangeText())
                }
            }
            updateSubmitState()
        }

        val giftCardBinding = binding.laPaymentGiftCard
        giftCardBinding.ivPublishPriceTip.setOnClickListener {
            onPriceTipPublish(it)
        }

        // The rate field allows scale SCALE_RATE through NumberValueFilter. An empty or
        // non-numeric rate becomes null, which shows no error but fails checkMarginRange.
        val digitsFilter = NumberValueFilter(false, true).setScale(SCALE_RATE)
        giftCardBinding.etRate.filters = arrayOf<InputFilter>(digitsFilter)
        giftCardBinding.etRate.textChangeWithAfter(lifecycleScope) {
            val rate = it.toString().toDoubleOrNull()
            adEditViewModel.setRate(rate)
            // With minRate 0.8, a rate of 0.9 shows the error. With minRate 1.0 for BUY ads, the
            // same 0.9 is accepted.
            setRateErrorState(rate != null && rate !in marginRate..minRate)
            updateSubmitState()
        }
        giftCardBinding.ivDiscountTip.setOnClickListener {
            onAmountErrorSwitch(it)
        }
        giftCardBinding.laPaymentProvider.setOnClickListener {
            onBankLabelClick(it)
        }
        giftCardBinding.btnTags.setOnClickListener {
            onLabelClick(it)
        }
        // Tags, exact amounts and payments each use a wrapping row Flexbox so their chips flow
        // onto new lines.
        val labelLayoutManager = FlexboxLayoutManager(this)
        labelLayoutManager.flexDirection = FlexDirection.ROW
        labelLayoutManager.flexWrap = FlexWrap.WRAP
        giftCardBinding.rvTags.layoutManager = labelLayoutManager
        // Removing a tag updates selectedTags, and its observer refreshes the list and submit
        // state.
        giftCardBinding.rvTags.adapter = AdPublishTagAdapter { _, data ->
            //移除标签
            adEditViewModel.removeTag(data)
        }

        val generalBinding = binding.laGeneralAmountLimit
        generalBinding.etMinAmount.filters =
            arrayOf<InputFilter>(NumberValueFilter(false, false))
        // Editing min also rechecks max against the max field's current text, so lowering min to
        // below an existing max clears a stale max error. For example, min 50 with max 50 marks
        // max in error.
        generalBinding.etMinAmount.textChangeWithAfter(lifecycleScope, 300L) {
            val min = it.toString().toDoubleOrNull()
            adEditViewModel.setMinAmount(it.toString())
            setGeneralMinError(min != null && min < minPrice)
            val max = generalBinding.etMaxAmount.text.toString().toDoubleOrNull()
            setGeneralMaxError(min != null && max != null && max <= min)
            updateSubmitState()
        }
        generalBinding.etMaxAmount.filters =
            arrayOf<InputFilter>(NumberValueFilter(false, false))
        // The max watcher reads min from the view model, not from the min field; both hold the
        // same text once the min watcher has run.
        generalBinding.etMaxAmount.textChangeWithAfter(lifecycleScope, 300L) {
            val max = it.toString().toDoubleOrNull()
            adEditViewModel.setMaxAmount(it.toString())
            val min = adEditViewModel.minAmount()?.toDoubleOrNull()
            setGeneralMaxError(min != null && max != null && max <= min)
            updateSubmitState()
        }

        //点卡信息
        val laGiftCardAmountLimit = binding.laGiftCardAmountLimit
        // Range mode is the starting state, matching tab 0, which TabLayout selects automatically
        // when the first tab is added.
        laGiftCardAmountLimit.laLimitRange.visibility = View.VISIBLE
        laGiftCardAmountLimit.laLimitExact.visibility = View.GONE
        laGiftCardAmountLimit.tabLimit.let {
            it.addTab(it.newTab().setText(R.string.ad_publish_gift_card_tab_text1))
            it.addTab(it.newTab().setText(R.string.ad_publish_gift_card_tab_text2))
        }
        // Only a real tab change switches panels. Reselecting the current tab does nothing.
        laGiftCardAmountLimit.tabLimit.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // 第一个标签为区间限额，第二个为定额
                val isRange = tab?.position == 0
                laGiftCardAmountLimit.laLimitRange.visibility = if (isRange) View.VISIBLE else View.GONE
                laGiftCardAmountLimit.laLimitExact.visibility = if (isRange) View.GONE else View.VISIBLE
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        laGiftCardAmountLimit.btnExactAmounts.setOnClickListener {
            onExactAmountClick(it, laGiftCardAmountLimit)
        }
        val exactLayoutManager = FlexboxLayoutManager(this)
        exactLayoutManager.flexDirection = FlexDirection.ROW
        exactLayoutManager.flexWrap = FlexWrap.WRAP
        laGiftCardAmountLimit.rvExactAmounts.layoutManager = exactLayoutManager
        laGiftCardAmountLimit.rvExactAmounts.adapter = AdPublishExactAdapter { _, data ->
            adEditViewModel.removeExactAmount(data)
        }
        // The gift-card amount fields repeat the general ones but target the gift-card error
        // setters. Both sets call setMinAmount/setMaxAmount, so only the visible panel's edits
        // matter.
        laGiftCardAmountLimit.etMinAmount.filters =
            arrayOf<InputFilter>(NumberValueFilter(false, false))
        laGiftCardAmountLimit.etMinAmount.textChangeWithAfter(lifecycleScope, 300L) {
            val min = it.toString().toDoubleOrNull()
            adEditViewModel.setMinAmount(it.toString())
            setGiftMinError(min != null && min < minPrice)
            val max = laGiftCardAmountLimit.etMaxAmount.text.toString().toDoubleOrNull()
            setGiftMaxError(min != null && max != null && max <= min)
            updateSubmitState()
        }
        laGiftCardAmountLimit.etMaxAmount.filters =
            arrayOf<InputFilter>(NumberValueFilter(false, false))
        laGiftCardAmountLimit.etMaxAmount.textChangeWithAfter(lifecycleScope, 300L) {
            val max = it.toString().toDoubleOrNull()
            adEditViewModel.setMaxAmount(it.toString())
            val min = adEditViewModel.minAmount()?.toDoubleOrNull()
            setGiftMaxError(min != null && max != null && max <= min)
            updateSubmitState()
        }

        val generalRateBinding = binding.laPaymentGeneral
        generalRateBinding.ivPublishPriceTip.setOnClickListener {
            onPriceTipClick(it)
        }

        // Hint and error text use the same bounds as checkMarginError and checkMarginRange: -50.0
        // to 150.0 for NGN, otherwise -50.0 to 100.0.
        if (adEditViewModel.currency() == "NGN") {
            generalRateBinding.etMargin.hint = getString(R.string.ad_publish_margin_hint, "-50.0", "150.0")
            generalRateBinding.tvMarginError.text =
                getString(R.string.ad_publish_margin_error_tips, "-50.0", "150.0")
        } else {
            generalRateBinding.etMargin.hint = getString(R.string.ad_publish_margin_hint, "-50.0", "100.0")
            generalRateBinding.tvMarginError.text =
                getString(R.string.ad_publish_margin_error_tips, "-50.0", "100.0")
        }
        val marginFilter = NumberValueFilter(true, true).setScale(SCALE_MARGIN)
        generalRateBinding.etMargin.filters = arrayOf<InputFilter>(marginFilter)
        // This watcher also runs when the decrease/increase buttons or onAdvertiseDetailLoaded
        // call setText, so all margin changes share this validation.
        generalRateBinding.etMargin.textChangeWithAfter(lifecycleScope) {
            val margin = it.toString().toDoubleOrNull()
            adEditViewModel.setMargin(margin)
            checkMarginError(margin)
            updateSubmitState()
        }

        generalRateBinding.ivMarginDecrease.setOnClickListener {
            onMarginDecreaseClick(it)
        }
        generalRateBinding.ivMarginIncrease.setOnClickListener {
            onMarginIncreaseClick(it)
        }
        generalRateBinding.btnPayments.setOnClickListener {
            onPaymentsClick(it)
        }
        val paymentsLayoutManager = FlexboxLayoutManager(this)
        paymentsLayoutManager.flexDirection = FlexDirection.ROW
        paymentsLayoutManager.flexWrap = FlexWrap.WRAP
        generalRateBinding.rvPayments.layoutManager = paymentsLayoutManager
        //设置divider
        val flexDivider = FlexboxItemDecoration(this)
        // An empty GradientDrawable sized 6 by 4 dp acts only as spacing between payment chips.
        flexDivider.setOrientation(FlexboxItemDecoration.VERTICAL)
        val dividerDrawable = GradientDrawable()
        dividerDrawable.setSize(SystemUtils.dip2px(6f), SystemUtils.dip2px(4f))
        flexDivider.setDrawable(dividerDrawable)
        generalRateBinding.rvPayments.addItemDecoration(flexDivider)
        // Removing a payment updates selectedPayments; an empty result disables submit through
        // checkPaymentsSelected.
        generalRateBinding.rvPayments.adapter = AdPublishPaymentAdapter { _, data ->
            //移除支付方式
            adEditViewModel.removePayment(data)
        }

        binding.btnSubmit.setOnClickListener {
            onPublishClick(it)
        }

        // Observers are registered last, after every adapter, filter, tab and watcher is in place,
        // because their callbacks cast adapters and rely on watchers firing from setText.
        onObserveViewModel()
        // Starts the asynchronous minimum-amount lookup. Until it finishes, validation uses the
        // default minPrice of 10.
        loadMinAmount(adEditViewModel.advertisementType(), adEditViewModel.currency())
    }

    private fun onPriceTipMax(it: View) {
        when (adPublishType) {
            // Before the detail has loaded, the tip click does nothing.
            null -> Unit

            "BUY" -> {
                showAdPublishExplainDialog(
                    it,
                    title = getString(R.string.otc_ad_publish_tip_title_price_max),
                    content = getString(R.string.otc_ad_publish_tip_content_price_max)
                )
            }

            else -> {
                showAdPublishExplainDialog(
                    it,
                    title = getString(R.string.otc_ad_publish_tip_title_price_min),
                    content = getString(R.string.otc_ad_publish_tip_content_price_min)
                )
            }
        }
    }

    /**
     * Passes the current status, which onAdvertisementStatusChanged keeps updated, so repeated
     * clicks alternate between taking down and putting up. A null status throws on !!.
     */
    private fun onEditStatusClick(view: View) {
        launchPublishToggle(
            adDetailBean.id,
            adDetailBean.status!!
        )
    }

    private fun onPublishSwitchChanged(isChecked: Boolean) {
        adEditViewModel.setRequireIdentification(isChecked)
    }

    private fun onPriceTipPublish(it: View) {
        showAdPublishExplainDialog(
            it,
            title = getString(R.string.otc_ad_publish_tip_title_publish_price),
            content = getString(R.string.otc_ad_publish_tip_content_publish_price_discount)
        )
    }

    override fun getPublishViewModel(): AdPublishViewModel {
        return adEditViewModel
    }

    /**
     * The loading dialog is shown on the main thread, and only toggleStatus runs on
     * Dispatchers.IO. runCatching inside withContext turns any thrown error into a Result, so
     * onFailure shows its message as a toast.
     */
    private fun launchPublishToggle(id: String?, status: String) {
        lifecycleScope.launch {
            showLoadingDialog()
            var action: String? = null
            withContext(Dispatchers.IO) {
                runCatching {
                    action = adEditViewModel.toggleStatus(id, status)
                }
            }.onSuccess {
                dismissLoadingDialog()
                // Passing the old status means an ACTIVE ad becomes disabled and any other status
                // becomes active.
                onAdvertisementStatusChanged("ACTIVE" == status)
                BroadcastUtils.sendDelayed(
                    this@AdEditActivity,
                    "broadcast_advertisement_list_refresh",
                    3000L
                )
                binding.root.postDelayed(
                    {
                        navigateToManage()
                    },
                    2500L
                )
                // The event action is the value that toggleStatus returned, and no source tag is
                // sent for status changes.
                val adDetail = adEditViewModel.adDetail().value!!
                EventTracker2.trackEvent(
                    adDetail.id,
                    TradeTypeConverter.convert(adDetail.trade_type),
                    adDetail.advertisement_type,
                    adDetail.crypto_currency,
                    adDetail.currency,
                    action!!,
                    null,
                    null
                )
            }.onFailure {
                dismissLoadingDialog()
                showToast(it.message)
            }
        }
    }

    /**
     * Opens the manage list for this ad's type and finishes, so returning from that screen does
     * not come back to this edit form.
     */
    private fun navigateToManage() {
        val advertisement = adEditViewModel.adDetail().value!!
        ActivityNavigator.start(
            this,
            AdPublishManageActivity.newIntent(
                this,
                advertisement.advertisement_type
            )
        )
        finish()
    }

    /**
     * Updates the button label and the in-memory status together. The next click then sends the
     * new status to toggleStatus.
     */
    private fun onAdvertisementStatusChanged(isDisabled: Boolean) {
        if (isDisabled) {
            showToast(getString(R.string.ad_detail_sold_out_successfully))
            binding.btnStatus.text = getString(R.string.advertiser_manage_up)
            adDetailBean.status = "DISABLED"
        } else {
            showToast(getString(R.string.ad_detail_sold_up_successfully))
            binding.btnStatus.text = getString(R.string.advertiser_manage_down)
            adDetailBean.status = "ACTIVE"
        }
    }

}
