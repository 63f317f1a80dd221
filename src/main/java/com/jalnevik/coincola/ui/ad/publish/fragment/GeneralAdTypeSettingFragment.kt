/*
 * Runs the first step of publishing a general ad, where the user picks the crypto currency, the
 * buy or sell role, the fiat currency, the country and the payment methods. Each selection lives
 * as LiveData in the activity-scoped GeneralPublishViewModel. Dialogs and child activities only
 * write into that view model, and observers registered in onViewCreated redraw the labels, recheck
 * whether Next may be enabled and ask for a new price once both currencies are known. Moving
 * between steps goes through the shared publishContainerViewModel's step index, and the country
 * falls back to an app-wide located country code.
 */
package com.jalnevik.coincola.ui.ad.publish.fragment

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.LocationViewModel
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.ui.ad.dialog.ChooseCryptoCurrencyDialog
import com.jalnevik.coincola.ui.ad.dialog.ChooseRolesDialog
import com.jalnevik.coincola.ui.ad.publish.PaymentMultipleChoiceActivity
import com.jalnevik.coincola.ui.ad.publish.vm.GeneralPublishViewModel
import com.jalnevik.coincola.ui.common.CountryChooseActivity
import com.jalnevik.coincola.ui.common.CurrencyChooseActivity
import com.jalnevik.coincola.databinding.ExactAmountItemBinding
import com.jalnevik.coincola.databinding.FragmentGeneralAdTypeSettingBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GeneralAdTypeSettingFragment : BasePublishFragment<FragmentGeneralAdTypeSettingBinding>() {
    private val generalPublishViewModel by activityViewModels<GeneralPublishViewModel>()
    override fun getAdPaymentType(): String = "GENERAL"

    override fun getAdvertisementPaymentType(): String {
        // The `!!` throws if no advertisement type has been set yet, so callers must only ask for
        // it after a role exists in the view model.
        return generalPublishViewModel.advertisementType.value!!
    }

    override fun getCryptoCurrency(): String? {
        return generalPublishViewModel.cryptoCurrency.value
    }

    override fun getWarningTextView(): TextView {
        return binding.tvWarning
    }

    override fun canBack(): Boolean = true

    override fun onResume() {
        super.onResume()
        // setTitle dereferences cryptoCurrency with `!!`, so a crypto currency must already be set
        // in the view model when this fragment resumes.
        setTitle()
        updateWarningView()
        checkInputCompletion()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.stepsView.setSteps(
            listOf(
                getString(R.string.otc_ad_publish_step_set_type),
                getString(R.string.otc_ad_publish_step_set_price),
                getString(R.string.otc_ad_publish_step_set_message)
            )
        )
        // Moves the shared container one step back from its current index; currentStep must
        // already hold a value.
        binding.btnPrevious.setOnClickListener {
            publishContainerViewModel.setStep(
                publishContainerViewModel.currentStep.value!! - 1
            )
        }
        binding.btnNext.setOnClickListener {
            // Only a status of 0 advances the step, for example from 1 to 2; any other status
            // keeps the user on this step.
            val eventStatus = checkBalance()
            if (eventStatus == 0) {
                publishContainerViewModel.setStep(
                    publishContainerViewModel.currentStep.value!! + 1
                )
            }
            // The step event is recorded on every click, with the same status that decided whether
            // the step advanced.
            EventTracker.trackStep("GENERAL", "ad_publish_step2", eventStatus)
        }
        generalPublishViewModel.cryptoCurrency.observe(viewLifecycleOwner) {
            binding.tvCryptoCurrency.text = it
            val adType =
                if (generalPublishViewModel.advertisementType.value == "BUY") getString(R.string.common_buy) else getString(
                    R.string.common_sell
                )
            binding.tvAdType.text = "$adType $it"
            // Before resume the title is left alone because onResume calls setTitle anyway; after
            // resume a change must push the new title to the container itself.
            if (isResumed) {
                setTitle()
            }
            setAdTypeDesc()
            checkInputCompletion()
            updateWarningView()
            // A price needs both the crypto and the fiat currency, so each of the two observers
            // checks for the other one, and whichever value arrives second triggers updatePrice.
            if (generalPublishViewModel.currency.value != null) {
                generalPublishViewModel.updatePrice()
            }
        }
        generalPublishViewModel.currency.observe(viewLifecycleOwner) {
            binding.tvAmount.text = it
            checkInputCompletion()
            if (generalPublishViewModel.cryptoCurrency.value != null) {
                generalPublishViewModel.updatePrice()
            }
        }
        generalPublishViewModel.advertisementType.observe(viewLifecycleOwner) {
            val adType = if (it == "BUY") getString(R.string.common_buy) else getString(
                R.string.common_sell
            )
            // Uses `!!` on cryptoCurrency, so the advertisement type observer expects a crypto
            // currency to be set already whenever it fires.
            binding.tvAdType.text = "$adType ${generalPublishViewModel.cryptoCurrency.value!!}"
            if (isResumed) {
                setTitle()
            }
            setAdTypeDesc()
            checkInputCompletion()
            updateWarningView()
        }
        generalPublishViewModel.country.observe(viewLifecycleOwner) {
            // Only the country code is shown, not any other field of the container.
            binding.tvCountry.text = it.code
            checkInputCompletion()
        }
        generalPublishViewModel.payments.observe(viewLifecycleOwner) {
            setPaymentsView(it)
            checkInputCompletion()
        }
        binding.layoutCryptoCurrency.setOnClickListener {
            showCryptoCurrencyDialog()
        }
        binding.layoutRoles.setOnClickListener {
            val rolesDialog = ChooseRolesDialog.newInstance()
            // The listener dismisses through the rolesDialog field rather than the local, so it
            // acts on whichever dialog was stored last.
            rolesDialog.onItemSelectedListener = { role ->
                generalPublishViewModel.setAdvertisementType(role)
                this.rolesDialog?.dismiss()
            }
            this.rolesDialog = rolesDialog
            rolesDialog.show(parentFragmentManager, "ChooseRolesDialog")
        }
        binding.layoutCurrency.setOnClickListener {
            val intent = CurrencyChooseActivity.createIntent(requireContext(), "OTC_GENERAL", "ad_publish")
            chooseCurrencyLauncher.launch(intent)
        }
        binding.layoutCountry.setOnClickListener {
            val intent = CountryChooseActivity.createIntent(
                requireContext(),
                "OTC_GENERAL",
                generalPublishViewModel.country.value,
                false
            )
            chooseCountryLauncher.launch(intent)
        }
        binding.btnPayment.setOnClickListener {
            val intent = PaymentMultipleChoiceActivity.createIntent(
                requireContext(),
                generalPublishViewModel.payments.value?.let { ArrayList(it) }
            )
            choosePaymentLauncher.launch(intent)
        }
        // Fall back to the located country code while no country has been chosen
        val application = ColaApplication.getApplication()
        // The LocationViewModel is taken from a provider owned by the application, so this
        // fragment shares one instance with the rest of the app instead of creating its own.
        ViewModelProvider(application, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(LocationViewModel::class.java).countryCode.observe(viewLifecycleOwner) {
                // A located code fills the country only while the user has chosen none, so a
                // country picked by hand is never overwritten by a later location update.
                if (generalPublishViewModel.country.value == null && it != null) {
                    generalPublishViewModel.setCountry(CountryContainer(it, ""))
                }
            }
    }


    /**
     * Next is enabled only when all five selections are present and the payment list holds at
     * least one entry; an empty list counts the same as null.
     */
    private fun checkInputCompletion() {
        binding.btnNext.isEnabled =
            generalPublishViewModel.cryptoCurrency.value != null && generalPublishViewModel.advertisementType.value != null &&
                    generalPublishViewModel.currency.value != null && generalPublishViewModel.country.value != null &&
                    !generalPublishViewModel.payments.value.isNullOrEmpty()
    }


    /**
     * The word chosen here is the opposite of the ad type: a SELL ad gets the buy string, and BUY
     * or a null type gets the sell string.
     */
    private fun setAdTypeDesc() {
        val cryptoCurrency = generalPublishViewModel.cryptoCurrency.value
        val adType =
            if (generalPublishViewModel.advertisementType.value == "SELL") getString(R.string.common_buy) else getString(
                R.string.common_sell
            )
        binding.tvAdTypeDesc.text = getString(R.string.ad_publish_ad_type_desc, adType, cryptoCurrency)
    }


    /**
     * The whole payment list is rebuilt on each call. The button reads "add" with a solid style
     * when the list is empty, and "edit" with an outlined style otherwise.
     */
    private fun setPaymentsView(payments: List<PaymentProvider>) {
        if (payments.isEmpty()) {
            binding.btnPayment.text = getString(R.string.ad_publish_payment_method_add)
            binding.btnPayment.setBackgroundResource(R.drawable.selector_btn_middle_round_solid_blue)
            binding.btnPayment.setTextColor(
                ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.selector_btn_text_white_to_grey
                )
            )
        } else {
            binding.btnPayment.text = getString(R.string.ad_publish_payment_method_edit)
            binding.btnPayment.setBackgroundResource(R.drawable.shape_middle_round_stroke_blue)
            binding.btnPayment.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.blue_primary
                )
            )
        }
        // Clearing the container first keeps rows from piling up when the observer delivers the
        // list again.
        binding.layoutPayments.removeAllViews()
        payments.forEach { payment ->
            val paymentItemViewBinding = ExactAmountItemBinding.inflate(layoutInflater)
            paymentItemViewBinding.tvName.text = payment.name
            // Removing a row drops its view at once, then toggles the payment in the view model
            // and restyles the button from the view model's resulting list.
            paymentItemViewBinding.ivRemove.setOnClickListener {
                binding.layoutPayments.removeView(paymentItemViewBinding.root)
                generalPublishViewModel.togglePayment(payment)
                // This tests the view model's list after `togglePayment`.
                if (generalPublishViewModel.payments.value.isNullOrEmpty()) {
                    binding.btnPayment.text = getString(R.string.ad_publish_payment_method_add)
                    binding.btnPayment.setBackgroundResource(R.drawable.shape_middle_round_solid_blue)
                    binding.btnPayment.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.white
                        )
                    )
                } else {
                    binding.btnPayment.text = getString(R.string.ad_publish_payment_method_edit)
                    binding.btnPayment.setBackgroundResource(R.drawable.shape_middle_round_stroke_blue)
                    binding.btnPayment.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.blue_primary
                        )
                    )
                }
            }
            binding.layoutPayments.addView(paymentItemViewBinding.root)
        }
    }

    /**
     * Holds the roles dialog opened most recently so that its selection listener can dismiss it.
     */
    private var rolesDialog: DialogFragment? = null


    /**
     * The crypto currency list is loaded on the IO dispatcher inside the view's lifecycle scope,
     * so the work is cancelled if the view is destroyed. The dialog is shown only on success.
     */
    private fun showCryptoCurrencyDialog() {
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                generalPublishViewModel.loadCryptoCurrencies()
            }
            if (result.isSuccess) {
                val cryptoCurrencies = result.getOrThrow()
                ChooseCryptoCurrencyDialog.newInstance(ArrayList(cryptoCurrencies))
                    .apply {
                        onItemSelectedListener = { cryptoCurrency ->
                            generalPublishViewModel.setCryptoCurrency(cryptoCurrency)
                            dismiss()
                        }
                    }.show(parentFragmentManager, "ChooseCryptoCurrencyDialog")
            }
            // exceptionOrNull is non-null only for a failed result, so either the dialog opens or
            // the error message is shown, never both.
            result.exceptionOrNull()?.apply {
                show(message)
            }
        }
    }

    /**
     * Builds the container title from the buy/sell word and the crypto currency. The `!!` means it
     * must not run before a crypto currency is set.
     */
    fun setTitle() {
        val adType =
            if (generalPublishViewModel.advertisementType.value == "BUY") getString(R.string.common_buy) else getString(
                R.string.common_sell
            )
        val cryptoCurrency = generalPublishViewModel.cryptoCurrency.value!!
        publishContainerViewModel.setTitle(
            getString(
                R.string.ad_publish_title,
                adType,
                cryptoCurrency
            )
        )
    }


    /**
     * The launchers are registered as property initializers, which registers them while the
     * fragment is being constructed, before it is created, as registerForActivityResult requires.
     */
    private val chooseCurrencyLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Only a RESULT_OK with a "Currency" extra updates the view model, and only the
            // currency code is stored. A cancel leaves the earlier selection unchanged.
            if (it.resultCode == Activity.RESULT_OK) {
                it.data?.getParcelableExtra<CurrencyBean>("Currency")
                    ?.also { currency ->
                        generalPublishViewModel.setCurrency(currency.code)
                    }
            }
        }

    private val chooseCountryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // Stores the whole CountryContainer returned under "country", replacing any
                // fallback taken from location.
                it.data?.getParcelableExtra<CountryContainer>("country")
                    ?.also { country ->
                        generalPublishViewModel.setCountry(country)
                    }
            }
        }

    private val choosePaymentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // The returned list replaces the previous selection entirely, and the payments
                // observer then rebuilds the rows and rechecks completion.
                it.data?.getParcelableArrayListExtra<PaymentProvider>(
                    "result_selected_payments"
                )
                    ?.also { _paymentList ->
                        generalPublishViewModel.setPayments(_paymentList)
                    }
            }
        }

}
