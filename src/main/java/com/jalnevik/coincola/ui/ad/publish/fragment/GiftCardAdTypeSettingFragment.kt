/*
 * Drives the ad-type setting step of gift card ad publishing. The user picks a crypto currency, a
 * buy or sell type, a fiat currency, a payment provider and labels. Every pick comes back from a
 * dialog or a launched activity and is written into the activity-scoped GiftCardPublishViewModel.
 * The observers set up in registerObserver then redraw the views and decide whether Next is
 * enabled. Moving between steps goes through publishContainerViewModel, and Next only advances
 * when checkBalance returns 0.
 */
package com.jalnevik.coincola.ui.ad.publish.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.bean.otc.advertise.GiftCardTagBean
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.ui.ad.dialog.ChooseCryptoCurrencyDialog
import com.jalnevik.coincola.ui.ad.dialog.ChooseLabelDialog
import com.jalnevik.coincola.ui.ad.dialog.ChooseRolesDialog
import com.jalnevik.coincola.ui.ad.publish.vm.GiftCardPublishViewModel
import com.jalnevik.coincola.ui.common.CurrencyChooseActivity
import com.jalnevik.coincola.ui.common.GiftPaymentSingleChooseActivity
import com.jalnevik.coincola.utils.ConfigRepository
import com.jalnevik.coincola.utils.GiftCardTagRepository
import com.jalnevik.coincola.databinding.ExactAmountItemBinding
import com.jalnevik.coincola.databinding.FragmentGiftCardAdTypeSettingBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GiftCardAdTypeSettingFragment :
    BasePublishFragment<FragmentGiftCardAdTypeSettingBinding>() {

    /**
     * Scoped to the activity, so the values set here are shared with the other fragments of the
     * same activity; being lazy, it is first resolved on use, which needs the fragment to be
     * attached.
     */
    private val giftCardPublishViewModel: GiftCardPublishViewModel by lazy {
        ViewModelProvider(requireActivity())
            .get(GiftCardPublishViewModel::class.java)
    }

    /**
     * Kept so the selection callback can dismiss the dialog it belongs to.
     */
    private var rolesDialog: DialogFragment? = null

    private var labelDialog: DialogFragment? = null

    override fun canBack(): Boolean {
        return true
    }

    override fun getCryptoCurrency(): String? {
        return giftCardPublishViewModel.cryptoCurrency.value
    }

    override fun getWarningTextView(): TextView {
        return binding.tvWarning
    }

    /**
     * Throws if no advertisement type has been set in the view model yet.
     */
    override fun getAdvertisementPaymentType(): String {
        return giftCardPublishViewModel.advertisementType.value!!
    }

    override fun getAdPaymentType(): String {
        return "GIFT_CARD"
    }

    /**
     * The observers only update the title while resumed, so the title, warning and Next state are
     * recomputed here to catch changes made while the fragment was not resumed.
     */
    override fun onResume() {
        super.onResume()
        setTitle()
        updateWarningView()
        checkInputCompletion()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        binding.stepIndicator.setSteps(
            listOf(
                getString(R.string.otc_ad_publish_step_set_type),
                getString(R.string.otc_ad_publish_step_set_price),
                getString(R.string.otc_ad_publish_step_set_message)
            )
        )

        // Shows an already chosen provider, in the selected colour, as soon as the view exists.
        giftCardPublishViewModel.paymentProvider.value?.let {
            binding.tvPaymentProvider.text = it.name
            binding.tvPaymentProvider.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.dark_new)
            )
        }
        binding.btnPrevious.setOnClickListener {
            // Requires the container to hold a current step; the step is decremented with no lower
            // bound checked here.
            val step = publishContainerViewModel.currentStep.value!!
            publishContainerViewModel.setStep(step - 1)
        }
        binding.btnNext.setOnClickListener {
            // A code of 0 means the check passed; the step event is tracked with the code either
            // way, so failed attempts are recorded too.
            val errorCode = checkBalance()
            if (errorCode == 0) {
                val step = publishContainerViewModel.currentStep.value!!
                publishContainerViewModel.setStep(step + 1)
            }
            EventTracker.trackStep("GENERAL", "ad_publish_step2", errorCode)
        }

        binding.layoutCryptoCurrency.setOnClickListener {
            showGiftCardCryptoCurrencyDialog()
        }

        binding.layoutRole.setOnClickListener {
            val dialog = ChooseRolesDialog()
            // The callback dismisses the stored dialog and writes the type, and the
            // advertisementType observer then refreshes the texts, title and Next state.
            dialog.onItemSelectedListener = { type ->
                rolesDialog?.dismiss()
                giftCardPublishViewModel.updateAdvertisementType(type)
            }
            rolesDialog = dialog
            dialog.show(parentFragmentManager, "ChooseRolesDialog")
        }

        binding.layoutCurrency.setOnClickListener {
            // The picked currency comes back through chooseCurrencyLauncher.
            chooseCurrencyLauncher.launch(
                CurrencyChooseActivity.createIntent(
                    requireContext(),
                    "OTC_GIFT_CARD",
                    "ad_publish"
                )
            )
        }

        binding.layoutPaymentProvider.setOnClickListener {
            // Passes the current provider code, or null when none is chosen yet; the result comes
            // back through choosePaymentLauncher.
            choosePaymentLauncher.launch(
                GiftPaymentSingleChooseActivity.createIntent(
                    requireContext(),
                    giftCardPublishViewModel.paymentProvider.value?.code,
                    "ad_publish",
                    false
                )
            )
        }

        binding.btnLabel.setOnClickListener {
            // Runs in the view's lifecycle scope, so the work is cancelled if the view is
            // destroyed first.
            viewLifecycleOwner.lifecycleScope.launch {
                val labels = ArrayList<GiftCardTagBean>()
                labels.addAll(GiftCardTagRepository.getInstance().getGiftCardTags(requireContext()))
                val selectedLabels = ArrayList<GiftCardTagBean>()
                // Requires the labels LiveData to hold a value; copying it into a new list keeps
                // the dialog from holding the LiveData's own list.
                selectedLabels.addAll(giftCardPublishViewModel.labels.value!!)
                val dialog = ChooseLabelDialog.newInstance(labels, selectedLabels)
                dialog.onItemSelectedListener = { payment ->
                    giftCardPublishViewModel.updateLabels(payment)
                    labelDialog!!.dismiss()
                }
                labelDialog = dialog
                labelDialog!!.show(parentFragmentManager, "ChooseLabelDialog")
            }
        }

        registerObserver()
    }

    /**
     * Next is enabled only when crypto, type, fiat and provider are all set and at least one label
     * is chosen; each observer calls this after it changes, so the button follows every edit.
     */
    private fun checkInputCompletion() {
        binding.btnNext.isEnabled =
            giftCardPublishViewModel.cryptoCurrency.value != null
                    && giftCardPublishViewModel.advertisementType.value != null
                    && giftCardPublishViewModel.fiatCurrency.value != null
                    && giftCardPublishViewModel.paymentProvider.value != null
                    && !giftCardPublishViewModel.labels.value.isNullOrEmpty()
    }

    @SuppressLint("SetTextI18n")
    private fun registerObserver() {
        // A new crypto currency changes the type text, description, warning and completeness, and
        // the title too when resumed, because onResume covers the other case.
        giftCardPublishViewModel.cryptoCurrency.observe(viewLifecycleOwner) {
            binding.tvCryptoCurrency.text = it
            val adv = if (giftCardPublishViewModel.advertisementType.value == "BUY") {
                getString(R.string.common_buy)
            } else {
                getString(R.string.common_sell)
            }
            binding.tvAdType.text = "$adv $it"
            if (isResumed) {
                setTitle()
            }
            setAdTypeDesc()
            checkInputCompletion()
            updateWarningView()
            // Recalculation needs both currencies; for example, picking BTC before any fiat skips
            // it here, and the fiat observer triggers it later once the fiat is chosen.
            if (giftCardPublishViewModel.fiatCurrency.value != null) {
                giftCardPublishViewModel.recalculate()
            }
        }
        giftCardPublishViewModel.fiatCurrency.observe(viewLifecycleOwner) {
            binding.tvExactAmount.text = it
            checkInputCompletion()
            // Mirrors the crypto observer: recalculates only when a crypto currency is already
            // chosen.
            if (giftCardPublishViewModel.cryptoCurrency.value != null) {
                giftCardPublishViewModel.recalculate()
            }
        }
        giftCardPublishViewModel.advertisementType.observe(viewLifecycleOwner) {
            val adv = if (it == "BUY") {
                getString(R.string.common_buy)
            } else {
                getString(R.string.common_sell)
            }
            binding.tvAdType.text = "$adv ${giftCardPublishViewModel.cryptoCurrency.value}"
            if (isResumed) {
                setTitle()
            }
            setAdTypeDesc()
            checkInputCompletion()
            updateWarningView()
        }
        giftCardPublishViewModel.labels.observe(viewLifecycleOwner) { labels ->
            setLabelView(labels)
            // With labels chosen, the button switches to the outlined style and edit text; with
            // none, it goes back to the solid style and add text.
            if (labels.isNotEmpty()) {
                binding.btnLabel.setBackgroundResource(R.drawable.shape_middle_round_stroke_blue)
                binding.btnLabel.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.blue_primary)
                )
                binding.btnLabel.setText(R.string.ad_publish_payment_method_edit)
            } else {
                binding.btnLabel.setBackgroundResource(R.drawable.shape_middle_round_solid_blue)
                binding.btnLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                binding.btnLabel.setText(R.string.ad_publish_payment_method_add)
            }
            checkInputCompletion()
        }
        giftCardPublishViewModel.paymentProvider.observe(viewLifecycleOwner) {
            binding.tvPaymentProvider.text = it.name
            binding.tvPaymentProvider.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.dark_new)
            )
            checkInputCompletion()
        }
    }

    /**
     * The value passed as the second format argument is the crypto currency, not a fiat one.
     */
    private fun setAdTypeDesc() {
        val fiatCurrency = giftCardPublishViewModel.cryptoCurrency.value
        // Uses the opposite action to the ad type: an ad of type SELL with BTC formats the
        // description with the buy string and BTC, and any other type gives the sell string.
        val adv =
            if (giftCardPublishViewModel.advertisementType.value == "SELL") {
                getString(R.string.common_buy)
            } else {
                getString(R.string.common_sell)
            }
        binding.tvAdTypeDesc.text = getString(R.string.ad_publish_ad_type_desc, adv, fiatCurrency)
    }

    private fun setLabelView(labelList: List<GiftCardTagBean>) {
        // The rows are rebuilt from scratch on every call, so the container always matches the
        // list passed in.
        binding.labelContainer.removeAllViews()
        for (label: GiftCardTagBean in labelList) {
            val itemBinding = ExactAmountItemBinding.inflate(layoutInflater)
            itemBinding.tvName.text = label.name
            itemBinding.ivRemove.setOnClickListener {
                // The row is removed before the model changes; the labels observer then rebuilds
                // the rows.
                binding.labelContainer.removeView(itemBinding.root)
                giftCardPublishViewModel.removeLabel(label)
            }
            binding.labelContainer.addView(itemBinding.root)
        }
    }

    /**
     * Requires a crypto currency to be selected, since the value is read with !!; onResume calls
     * this too, so reaching onResume without one throws.
     */
    fun setTitle() {
        val adv = if (giftCardPublishViewModel.advertisementType.value ==
            "BUY"
        ) {
            getString(R.string.common_buy)
        } else {
            getString(R.string.common_sell)
        }
        val crypto = giftCardPublishViewModel.cryptoCurrency.value!!
        publishContainerViewModel.setTitle(
            getString(R.string.ad_publish_title, adv, crypto)
        )
    }

    private fun showGiftCardCryptoCurrencyDialog() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The lookup runs on the IO dispatcher, and runCatching turns any exception into a
            // failed Result, so a failed load only shows its message and no dialog.
            val cryptoCurrency = withContext(Dispatchers.IO) {
                runCatching {
                    ConfigRepository.getCryptoCurrencies("OTC_GIFT_CARD")
                }
            }
            cryptoCurrency.onSuccess { currencies ->
                val dialog = ChooseCryptoCurrencyDialog.newInstance(ArrayList(currencies))
                // The dialog is dismissed before the selection is written, and the cryptoCurrency
                // observer then updates the screen.
                dialog.onItemSelectedListener = {
                    dialog.dismiss()
                    giftCardPublishViewModel.selectCryptoCurrency(it)
                }
                dialog.show(parentFragmentManager, "ChooseCryptoCurrencyDialog")
            }.onFailure {
                show(it.message)
            }
        }

    }

    /**
     * Registered as a property initializer, so registration happens when the fragment is
     * constructed, before it is started, as the Activity Result API needs; results other than
     * RESULT_OK, or with no Currency extra, are ignored.
     */
    private val chooseCurrencyLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                data?.let {
                    it.getParcelableExtra<CurrencyBean>("Currency")?.let { currency ->
                        giftCardPublishViewModel.updateFiatCurrency(currency.code)
                    }
                }
            }
        }

    /**
     * Only a RESULT_OK result carrying a result_payment extra updates the provider; anything else
     * leaves the current choice as it was.
     */
    private val choosePaymentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                data?.let {
                    it.getParcelableExtra<PaymentProvider>("result_payment")
                        ?.let { payment ->
                            giftCardPublishViewModel.updatePaymentProvider(payment)
                        }
                }
            }
        }
}
