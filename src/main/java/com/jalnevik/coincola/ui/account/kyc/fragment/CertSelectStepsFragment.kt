/*
 * Runs the KYC step where the user picks an issuing country and then a document type, keeping all
 * choices in the KycViewModel it shares with its host activity. onResume loads the issuing
 * countries when the view model holds none. The countries observer picks a default country. The
 * selected-country observer requests the document types for that country. The cert-type observer
 * flattens those types into adapter rows and restores any earlier pick. A pick enables the next
 * button, whose request fetches the required fields and moves the view model to the next step.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.CertTypeItem
import com.jalnevik.coincola.bean.kyc.CertTypeRequiredResponse
import com.jalnevik.coincola.bean.kyc.SubCertTypeItem
import com.jalnevik.coincola.bean.kyc.SupportCertTypeResponse
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.LocationViewModel
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.account.kyc.KycLevel1Activity
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycViewModel
import com.jalnevik.coincola.ui.common.CountryChooseActivity
import com.jalnevik.coincola.view.SpacingItemDecoration
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.databinding.CertSelectStepsBinding

class CertSelectStepsFragment : ViewPagerBindingFragment<CertSelectStepsBinding>(),
    BackControl {

    /**
     * activityViewModels returns the activity-scoped instance, so this fragment and its host
     * activity read and write the same selection state.
     */
    private val kycViewModel by activityViewModels<KycViewModel>()

    /**
     * Built directly rather than through a ViewModel provider, so it is created on first access
     * for each fragment instance and is not kept in any ViewModelStore.
     */
    private val locationViewModel by lazy {
        LocationViewModel()
    }

    private val certListAdapter by lazy {
        CertListAdapter()
    }

    /**
     * This is a property initializer, so the launcher is registered while the fragment is being
     * constructed, which the Activity Result API requires before the fragment is created.
     */
    private val issuingCountryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // If the result carries no "country" extra, the callback returns early and the
                // current selection stays as it is.
                val country: CountryContainer = result.data?.getParcelableExtra("country") ?: return@registerForActivityResult
                kycViewModel.selectIssuingCountry(country)
            }
        }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.stepsView.setSteps(
            listOf(
                getString(R.string.kyc_steps_first),
                getString(R.string.kyc_steps_second),
                getString(R.string.kyc_steps_third),
                getString(R.string.kyc_steps_fourth)
            )
        )

        // Converts dp to pixels with the screen density. At density 2.0 the corners get an 8px
        // radius and the border is 2px wide.
        binding.selectCountryLayout.background = GradientDrawable().apply {
            setColor(ContextCompat.getColor(requireContext(), R.color.white))
            shape = GradientDrawable.RECTANGLE
            cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4F, resources.displayMetrics
            )
            setStroke(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1F, resources.displayMetrics
                ).toInt(),
                ContextCompat.getColor(requireContext(), R.color.grey_23)
            )
        }

        // Tapping does nothing while the country list is null or empty, so the chooser only opens
        // after the countries have loaded.
        binding.selectCountryLayout.setOnClickListener {
            val issuingCountryList = kycViewModel.issuingCountries().value
            if (!issuingCountryList.isNullOrEmpty())
                issuingCountryLauncher.launch(
                    CountryChooseActivity.createIntent(
                        requireContext(),
                        "KYC_ISSUING_COUNTRY",
                        title = getString(R.string.kyc_select_issue_country_title)
                    )
                )
        }

        // Each non-null country code starts a new supported-types request. A null country or null
        // code clears the document list instead.
        kycViewModel.selectedCountry.observe(this) {
            binding.countryNameText.text = it?.name
            val issuingCountry = it?.code
            if (issuingCountry != null)
                getSupportedCertTypeList(issuingCountry)
            else
                certListAdapter.clear()
        }

        // Example: with countries [US, DE, JP], no current selection and a located code of DE, DE
        // is chosen; with no located match either, US is chosen.
        kycViewModel.issuingCountries().observe(this) {

            // Prefer the current issuing country, then the located country, then the first entry
            val currentSelect =
                it?.firstOrNull { currentIssueCountry ->
                    kycViewModel.selectedCountry.value?.code == currentIssueCountry.code
                } ?: it?.firstOrNull { currentIssueCountry ->
                    locationViewModel.countryCode.value == currentIssueCountry.code
                } ?: it?.firstOrNull()

            // A null or empty list leaves the selection untouched.
            if (currentSelect != null) {
                kycViewModel.selectIssuingCountry(currentSelect)
            }
        }

        // A first-level type without sub types becomes one row. A type with N sub types becomes N
        // rows, each carrying the parent key and value plus one sub type. For example, A (no subs)
        // and B (b1, b2) give rows A, B/b1 and B/b2.
        kycViewModel.certTypes().observe(this) { leve1CertTypes ->
            val flatCertTypes = mutableListOf<CertTypeItem>()
            leve1CertTypes?.forEach { level1CertType ->
                if (level1CertType.sub_types.isNullOrEmpty()) {
                    flatCertTypes.add(CertTypeItem(level1CertType.key, level1CertType.value))
                } else {
                    level1CertType.sub_types.forEach { level2CertType ->
                        flatCertTypes.add(
                            CertTypeItem(
                                level1CertType.key,
                                level1CertType.value,
                                SubCertTypeItem(
                                    level2CertType.key,
                                    level2CertType.value
                                )
                            )
                        )
                    }
                }
            }


            // A row matches the earlier pick only when both the parent key and the sub-type key
            // are equal. Two null sub-type keys count as equal.
            val previousSelectIndex = if (kycViewModel.selectedCertType.value != null) {
                flatCertTypes.indexOfFirst {
                    it.key == kycViewModel.selectedCertType.value!!.key &&
                            it.sub_type?.key == kycViewModel.selectedCertType.value!!.sub_type?.key
                }
            } else {
                -1
            }

            // When the earlier pick is absent from the new list, it is cleared in the view model
            // so the next button turns off. The adapter then receives -1, meaning no row is
            // highlighted.
            if (previousSelectIndex < 0) {
                kycViewModel.selectCertType(null)
            }
            certListAdapter.setItems(flatCertTypes, selectedIndex = previousSelectIndex)
        }

        // The next button is enabled only while a document type is selected. A cleared selection
        // also removes the adapter highlight.
        kycViewModel.selectedCertType.observe(this) {
            binding.nextButton.isEnabled = it != null
            if (it == null) certListAdapter.setSelectedPosition(-1)
        }

        // Starts disabled so the button cannot be pressed before the selection observer has run.
        binding.nextButton.isEnabled = false

        binding.nextButton.setOnClickListener {
            getCertTypeRequired()
        }

        // Highlights the tapped row in the adapter and stores the same row item as the selection.
        certListAdapter.setOnItemClickListener { _, i ->
            certListAdapter.setSelectedPosition(i)
            kycViewModel.selectCertType(certListAdapter.getItem(i))
        }

        binding.certTypeList.adapter = certListAdapter
        binding.certTypeList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        binding.certTypeList.addItemDecoration(SpacingItemDecoration(0, SystemUtils.dip2px(8F)))
    }

    override fun canBack(): Boolean {
        return false
    }

    /**
     * Gives the sub-type key when one exists, else the parent key, so B/b1 yields b1 and A yields
     * A. It throws when nothing is selected. It is only called from the next-button request, and
     * that button is enabled only while a selection exists.
     */
    private fun getCertType() = kycViewModel.selectedCertType.value?.sub_type?.key ?: kycViewModel.selectedCertType.value!!.key

    /**
     * The loading dialog opens on start and is dismissed on error, finish, success and failure. An
     * empty result changes nothing.
     */
    private fun getSupportedCertTypeList(issuingCountry: String) {
        kycViewModel.requestSupportedCertTypes(issuingCountry)
            .observe(this, object : RequestCallback<Any?> {
                override fun onStart() {
                    showLoadingDialog()
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    Logger.d("SelectStepsFragment", e.toString())
                    show(e.message ?: e.toString())
                }

                override fun onEmpty() {}

                override fun onFinish() {
                    dismissLoadingDialog()
                }

                override fun onSuccess(data: Any?) {
                    // The cast throws if the success data is not a SupportCertTypeResponse. The
                    // country code stored comes from the response, not from the argument of the
                    // request.
                    val resultData = data as SupportCertTypeResponse
                    dismissLoadingDialog()
                    kycViewModel.setSupportedCertTypes(resultData.country_code, resultData.cert_types)
                }

                override fun onFailure(errorCode: Int, msg: String, data: Any?) {
                    val resultData = data as SupportCertTypeResponse?
                    dismissLoadingDialog()
                    show(msg)
                }
            })
    }

    /**
     * The title is set on every resume. Countries are fetched only while the shared view model has
     * none, so returning to this step reuses the cached list.
     */
    override fun onResume() {
        super.onResume()
        activity?.setTitle(getString(R.string.kyc_select_document))
        if (kycViewModel.issuingCountries().value.isNullOrEmpty()) {
            kycViewModel.requestIssuingCountries()
                .observe(
                    this,
                    object : RequestCallback<Any?> {
                        override fun onStart() {
                            showLoadingDialog()
                        }

                        override fun onError(e: Throwable) {
                            dismissLoadingDialog()
                            show(e.message ?: e.toString())
                        }

                        override fun onEmpty() {
                            dismissLoadingDialog()
                        }

                        override fun onFinish() {
                        }

                        // After storing the list, the host's observeMultiValidate is called. The
                        // cast throws if the host is not a KycLevel1Activity, and the safe call
                        // skips it when the fragment is detached.
                        override fun onSuccess(data: Any?) {
                            val result = data as List<CountryContainer>?
                            dismissLoadingDialog()
                            kycViewModel.setIssuingCountries(result)
                            (activity as KycLevel1Activity?)?.observeMultiValidate()
                        }

                        override fun onFailure(errorCode: Int, msg: String, data: Any?) {
                            val result = data as List<CountryContainer>?
                            dismissLoadingDialog()
                            // Error code 3015 is handed to the host's showIpLimitDialog. Any other
                            // code shows the server message.
                            if (errorCode == 3015) {
                                (activity as KycLevel1Activity?)?.showIpLimitDialog()
                            } else {
                                show(msg)
                            }
                        }
                    })
        }
    }

    /**
     * Every outcome records a "document_select_submit" event with the country code and the cert
     * type. Success records true with no code. An exception records "-1" with its message, an
     * empty result records "-2", and a failure records the server code with its message. Each
     * event reads the selected country with !!, so a country must be selected.
     */
    private fun getCertTypeRequired() {
        kycViewModel.requestCertTypeRequired()
            .observe(this, object : RequestCallback<Any?> {
                override fun onStart() {
                    showLoadingDialog()
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    Logger.d("SelectStepsFragment", e.toString())
                    show(e.message ?: e.toString())
                    // Records the failed attempt with code "-1" and the exception message.
                    EventTracker.track(
                        "document_select_submit",
                        kycViewModel.selectedCountry.value!!.code,
                        getCertType(),
                        false,
                        "-1", e.message
                    )
                }

                override fun onEmpty() {
                    // An empty result records "-2" and does not dismiss the loading dialog itself;
                    // that is left to onFinish.
                    EventTracker.track(
                        "document_select_submit",
                        kycViewModel.selectedCountry.value!!.code,
                        getCertType(),
                        false,
                        "-2", null
                    )
                }

                override fun onFinish() {
                    dismissLoadingDialog()
                }

                override fun onSuccess(data: Any?) {
                    val resultData = data as CertTypeRequiredResponse?
                    dismissLoadingDialog()
                    kycViewModel.setCertTypeRequired(resultData)
                    // The step advances by one only after a successful response. currentStep must
                    // already hold a value, or the !! throws.
                    kycViewModel.setCurrentStep(kycViewModel.currentStep.value!! + 1)

                    EventTracker.track(
                        "document_select_submit",
                        kycViewModel.selectedCountry.value!!.code,
                        getCertType(),
                        true,
                        null, null
                    )
                }

                override fun onFailure(errorCode: Int, msg: String, data: Any?) {
                    val resultData = data as CertTypeRequiredResponse?
                    dismissLoadingDialog()
                    show(msg)
                    // Records the server error code as a string together with its message.
                    EventTracker.track(
                        "document_select_submit",
                        kycViewModel.selectedCountry.value!!.code,
                        getCertType(),
                        false,
                        errorCode.toString(),
                        msg
                    )
                }
            })
    }
}
