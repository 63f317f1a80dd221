/*
 * Collects the extra KYC answers (birth and residence country, industry, occupation, employment
 * status, source of funds, PEP status) and submits them. Every choice is written into the shared
 * KycViewModel, echoed onto its text view, and then checkData recomputes whether the submit button
 * is enabled. Countries are picked in CountryChooseActivity through result launchers. List fields
 * fetch their data from the view model, and a ChooseListDialog then shows it. The PEP question
 * uses a fixed two-item list. onResume repaints every field from the view model, so choices
 * survive the view being rebuilt. Submission is observed with a SubmitCallback.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.EmployStatusBean
import com.jalnevik.coincola.bean.kyc.EntityBean
import com.jalnevik.coincola.bean.kyc.IndustryTypeBean
import com.jalnevik.coincola.bean.kyc.OccupationTypeBean
import com.jalnevik.coincola.bean.kyc.SourceOfFundsBean
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.account.kyc.dialog.BottomSingleListener
import com.jalnevik.coincola.ui.account.kyc.dialog.ChooseListDialog
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycViewModel
import com.jalnevik.coincola.ui.common.CountryChooseActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.jalnevik.coincola.databinding.KycAdditionalFragmentBinding

class AdditionalFragment : ViewPagerBindingFragment<KycAdditionalFragmentBinding>(), BackControl {
    /**
     * Scoped to the activity, so it holds state shared with the other KYC steps and keeps values
     * after this fragment's view is destroyed; SubmitCallback also reads it through this property.
     */
    val kycLevel1ViewModel: KycViewModel by activityViewModels()

    /**
     * Result launchers must be registered before the fragment starts, so this is done at
     * construction; if the user cancels or no "country" extra arrives, the earlier choice stays.
     */
    private val birthCountryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.getParcelableExtra<CountryContainer>("country")?.let { selected ->
                    kycLevel1ViewModel.birthCountry = selected
                    // The submit button is not recomputed here; onResume does that when the
                    // fragment comes back to the foreground after the chooser closes.
                    binding.tvBirthCountry.text  = selected.name
                }
            }
        }


    /**
     * Same flow as the birth-country launcher, but the result is stored as the residence country.
     */
    private val residenceCountryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.getParcelableExtra<CountryContainer>("country")?.let { selected ->
                    kycLevel1ViewModel.residenceCountry = selected
                    binding.tvResidenceCountry.text  = selected.name
                }
            }
        }

    override fun canBack(): Boolean {
        return false
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Four labels are given, in order, for the step indicator.
        binding.stepIndicator.setSteps(
            listOf(
                getString(R.string.kyc_steps_first),
                getString(R.string.kyc_steps_second),
                getString(R.string.kyc_steps_third),
                getString(R.string.kyc_steps_fourth)
            )
        )

        binding.btnSubmit.setOnClickListener {
            // Every tap starts a new submission and observes it with a new SubmitCallback, tied to
            // this fragment's lifecycle.
            kycLevel1ViewModel.submit().observe(this, SubmitCallback(this))
        }

        binding.tvBirthCountry.setOnClickListener {
            // "ALL" is passed to the chooser as given; only the title tells the two country
            // pickers apart.
            birthCountryLauncher.launch(
                CountryChooseActivity.createIntent(
                    requireContext(), "ALL", title = getString(R.string.kyc_select_birth_country_title)
                )
            )
        }

        binding.tvIndustry.setOnClickListener {
            // The list is requested again on every tap, and each tap registers a new observer for
            // the result.
            kycLevel1ViewModel.getIndustryList().observe(this, IndustryListObserver(this))
        }

        binding.tvOccupation.setOnClickListener {
            kycLevel1ViewModel.getOccupationList().observe(this, OccupationListObserver(this))
        }

        binding.tvEmploymentStatus.setOnClickListener {
            kycLevel1ViewModel.getEmploymentList().observe(this, EmploymentListObserver(this))
        }

        binding.tvSourceOfFunds.setOnClickListener {
            kycLevel1ViewModel.getSourceFundsList().observe(this, SourceFundsListObserver(this))
        }
        binding.tvResidenceCountry.setOnClickListener {
            residenceCountryLauncher.launch(
                CountryChooseActivity.createIntent(
                    requireContext(), "ALL", title = getString(R.string.kyc_select_residence_country_title)
                )
            )
        }

        binding.tvPep.setOnClickListener {
            showIsPepChoose()
        }

        // The agreement checkbox is one of checkData's conditions, so toggling it must re-evaluate
        // the button.
        binding.cbAgreement.setOnCheckedChangeListener { buttonView, isChecked ->
            binding.btnSubmit.isEnabled = checkData()
        }
    }

    override fun onResume() {
        super.onResume()
        // Evaluated once before the blocks below, so the button is correct even when nothing has
        // been chosen yet; each block that paints a value evaluates it again.
        binding.btnSubmit.isEnabled = checkData()

        kycLevel1ViewModel.birthCountry?.let {
            binding.tvBirthCountry.text = it.name
            binding.btnSubmit.isEnabled = checkData()
        }
        kycLevel1ViewModel.industry?.let {
            binding.tvIndustry.text = it.value
            binding.btnSubmit.isEnabled = checkData()
        }
        kycLevel1ViewModel.occupation?.let {
            binding.tvOccupation.text = it.value
            binding.btnSubmit.isEnabled = checkData()
        }
        kycLevel1ViewModel.employStatus?.let {
            binding.tvEmploymentStatus.text = it.value
            binding.btnSubmit.isEnabled = checkData()
        }
        kycLevel1ViewModel.sourceOfFunds?.let {
            binding.tvSourceOfFunds.text = it.value
            binding.btnSubmit.isEnabled = checkData()
        }
        kycLevel1ViewModel.residenceCountry?.let {
            binding.tvResidenceCountry.text = it.name
            binding.btnSubmit.isEnabled = checkData()
        }
        kycLevel1ViewModel.pep?.let {
            // A stored true also shows the PEP error text, matching the state set in the PEP
            // dialog.
            binding.tvPep.text = if (it) getString(R.string.kyc_yes) else getString(R.string.kyc_no)
            binding.btnSubmit.isEnabled = checkData()
            setPepError(it)
        }
    }
    /**
     * Returns true only when pep is exactly false, all six selections are set, the occupation is
     * supported and the agreement is checked. For example, an unanswered PEP (null) fails the
     * first test, and so does pep == true; in both cases the button stays disabled.
     */
    fun checkData(): Boolean {
        if (  kycLevel1ViewModel.pep!=false
            || kycLevel1ViewModel.birthCountry == null
            || kycLevel1ViewModel.industry == null
            || kycLevel1ViewModel.occupation == null
            || !kycLevel1ViewModel.occupation!!.supported
            || kycLevel1ViewModel.sourceOfFunds == null
            || kycLevel1ViewModel.residenceCountry == null
            || kycLevel1ViewModel.employStatus == null
            || !binding.cbAgreement.isChecked) {
            return false
        }
        return true
    }


    fun getCertType(): String? {
        // Uses the key of the selected cert type's sub_type when there is one, and otherwise the
        // cert type's own key; in this code it is only read for SubmitCallback's tracking events.
        return kycLevel1ViewModel.selectedCertType.value?.sub_type?.key ?: kycLevel1ViewModel.selectedCertType.value!!.key
    }

    /**
     * Called with true only when the stored PEP answer is true, so the error text is visible
     * exactly when PEP blocks submission.
     */
    private fun setPepError(show: Boolean) {
        if (show) {
            binding.tvPepError.visibility = View.VISIBLE
        } else {
            binding.tvPepError.visibility = View.GONE
        }
    }


    /**
     * The handler indexes the same list that was given to the dialog, so the position picked maps
     * straight to the stored bean.
     */
    fun showEmploymentStatusChoose(employmentStatus: ArrayList<EmployStatusBean>) {
        ChooseListDialog(
            requireContext(), employmentStatus, EmployStatusChooseHandler()
        ).apply {
            setCanceledOnTouchOutside(true)
            setOnBottomSingleDialogListener(object : BottomSingleListener<EmployStatusBean> {
                override fun onItemClick(
                    position: Int,
                    view: View?,
                    dialog: ChooseListDialog<EmployStatusBean>
                ) {
                    // Storing the bean first matters because checkData reads the view model and
                    // not the text view.
                    kycLevel1ViewModel.employStatus = employmentStatus[position]
                    binding.tvEmploymentStatus.text = employmentStatus[position].value
                    binding.btnSubmit.isEnabled = checkData()
                    dialog.dismiss()
                }
            })
        }.show(parentFragmentManager, "ChooseEmploymentStatusDialog")
    }

    /**
     * Same pattern as employment status: store the bean, show its value, re-check, then dismiss.
     */
    fun showIndustryChoose(industryList: ArrayList<IndustryTypeBean>) {
        ChooseListDialog(requireContext(), industryList, IndustryChooseHandler()).apply {
            setCanceledOnTouchOutside(true)
            setOnBottomSingleDialogListener(object : BottomSingleListener<IndustryTypeBean> {
                override fun onItemClick(
                    position: Int,
                    view: View?,
                    dialog: ChooseListDialog<IndustryTypeBean>
                ) {
                    kycLevel1ViewModel.industry = industryList[position]
                    binding.tvIndustry.text = industryList[position].value
                    binding.btnSubmit.isEnabled = checkData()
                    dialog.dismiss()
                }
            })
        }.show(parentFragmentManager, "ChooseIndustryDialog")

    }

    /**
     * Builds a two-entry list with "No" first; each key is parsed with toBoolean, so "false" gives
     * false and "true" gives true.
     */
    private fun showIsPepChoose() {
        val noString = getString(R.string.kyc_no)
        val yesString = getString(R.string.kyc_yes)
        val isPepList =
            arrayListOf<EntityBean>(EntityBean("false", noString), EntityBean("true", yesString))
        ChooseListDialog(requireContext(), isPepList, PepChooseHandler()).apply {
            setCanceledOnTouchOutside(true)
            setOnBottomSingleDialogListener(object : BottomSingleListener<EntityBean> {
                override fun onItemClick(
                    position: Int,
                    view: View?,
                    dialog: ChooseListDialog<EntityBean>
                ) {
                    kycLevel1ViewModel.pep = isPepList[position].key.toBoolean()
                    binding.tvPep.text = isPepList[position].value
                    binding.btnSubmit.isEnabled = checkData()
                    // The error follows the parsed value rather than the label, so it appears only
                    // for the "true" entry.
                    setPepError(kycLevel1ViewModel.pep == true)
                    dialog.dismiss()
                }
            })
        }.show(parentFragmentManager, "ChoosePepDialog")
    }

    /**
     * Unlike the other dialogs, the click is handled by an OccupationSelectListener that gets the
     * list and this fragment.
     */
    fun showOccupationChoose(occupationData: ArrayList<OccupationTypeBean>) {
        ChooseListDialog(
            requireContext(), occupationData, OccupationChooseHandler()
        ).apply {
            setCanceledOnTouchOutside(true)
            setOnBottomSingleDialogListener(
                OccupationSelectListener(
                    occupationData,
                    this@AdditionalFragment
                )
            )
        }.show(parentFragmentManager, "ChooseOccupationDialog")
    }

    /**
     * Same pattern as the industry dialog, storing a SourceOfFundsBean.
     */
    fun showSourceFundsChoose(sourceFundsList: ArrayList<SourceOfFundsBean>) {
        ChooseListDialog(requireContext(), sourceFundsList, SourceFundsChooseHandler()).apply {
            setCanceledOnTouchOutside(true)
            setOnBottomSingleDialogListener(object : BottomSingleListener<SourceOfFundsBean> {
                override fun onItemClick(
                    position: Int,
                    view: View?,
                    dialog: ChooseListDialog<SourceOfFundsBean>
                ) {
                    kycLevel1ViewModel.sourceOfFunds = sourceFundsList[position]
                    binding.tvSourceOfFunds.text = sourceFundsList[position].value
                    binding.btnSubmit.isEnabled = checkData()
                    dialog.dismiss()
                }
            })
        }.show(parentFragmentManager, "ChooseSourceFundsDialog")
    }
}
