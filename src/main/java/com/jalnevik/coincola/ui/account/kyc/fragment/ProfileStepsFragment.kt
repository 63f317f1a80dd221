/*
 * Collects a KYC applicant's name, document number, gender, birth date, nationality and document
 * issue and expiration dates on one pager step, and keeps each value in the activity-scoped
 * KycViewModel. initView picks one of three name-input layouts. It then wires text watchers, date
 * pickers and checkboxes that write into the view model, and observes its LiveData to redraw the
 * labels. Text, date, gender and checkbox changes end by recomputing checkInputCompleted to enable
 * or disable the submit button. onResume copies stored values back into the fields, and submitting
 * calls submitDocumentInfo, which advances the shared step counter by one on success and tracks
 * the outcome either way.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.GenderBean
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.account.kyc.dialog.GenderChooseDialog
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycViewModel
import com.jalnevik.coincola.ui.common.CountryChooseActivity
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.view.OnItemClickListener
import com.ixsafen.android.sdk.capture.utils.isNotNullOrEmpty
import com.jalnevik.coincola.databinding.NameInputGeneralBinding
import com.jalnevik.coincola.databinding.NameInputPassportBinding
import com.jalnevik.coincola.databinding.NameInputZhBinding
import com.jalnevik.coincola.databinding.ProfileStepsBinding
import java.util.Calendar
import java.util.TimeZone

class ProfileStepsFragment : ViewPagerBindingFragment<ProfileStepsBinding>(), BackControl {

    /**
     * Scoped to the hosting activity, so entered values outlive this fragment's view and are
     * shared with any other fragment of that activity that asks for KycViewModel.
     */
    private val kycViewModel: KycViewModel by activityViewModels()

    /**
     * Age bounds in whole years; they feed the two epoch cutoffs below, so changing them moves the
     * birth-date picker range and the fallback start of the issue-date picker.
     */
    val minAge = 18
    val maxAge = 70

    /**
     * After initView exactly one of these three is non-null, chosen by the if/else chain on locale
     * and cert type; the firstNameEt and lastNameEt getters read whichever was inflated.
     */
    private var nameInputZhBinding: NameInputZhBinding? = null
    private var nameInputPassportBinding: NameInputPassportBinding? = null
    private var nameInputGeneralBinding: NameInputGeneralBinding? = null

    /**
     * UTC epoch milliseconds of the moment maxAge years before this fragment was constructed. It
     * is the earliest selectable birth date, and the earliest issue date while no birth date is
     * set.
     */
    private val maxAgeDate: Long = run {
        val maxAgeCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        maxAgeCalendar.add(Calendar.YEAR, -maxAge)
        maxAgeCalendar.timeInMillis
    }
    /**
     * The latest birth date that still makes the user minAge years old: construction time minus 18
     * years, in UTC milliseconds.
     */
    private val minAgeDate: Long = run {
        val minAgeCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        minAgeCalendar.add(Calendar.YEAR, -minAge)
        minAgeCalendar.timeInMillis
    }

    /**
     * Answers false regardless of any state of this fragment.
     */
    override fun canBack(): Boolean {
        return false
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Four labels for the step indicator, in display order.
        binding.steps.setSteps(
            listOf(
                getString(R.string.kyc_steps_first),
                getString(R.string.kyc_steps_second),
                getString(R.string.kyc_steps_third),
                getString(R.string.kyc_steps_fourth)
            )
        )
        // Locale is checked before cert type, so a passport holder in a Chinese locale still gets
        // the Chinese layout. Each stub is inflated at most once, here, and only the general
        // binding supplies a middle-name field.
        if (LocaleUtils.isChinese(requireContext())) {
            nameInputZhBinding = NameInputZhBinding.bind(binding.nameZhStub.inflate())
        } else if (certType == "PASSPORT" || certType == "IMPROVED_NIN_SLIP_STANDARD") {
            nameInputPassportBinding = NameInputPassportBinding.bind(binding.passportStub.inflate())
        } else {
            nameInputGeneralBinding = NameInputGeneralBinding.bind(binding.generalStub.inflate())
        }

        //display certificate expiration date
        binding.expirationTitle.visibility = View.VISIBLE
        binding.expirationRow.visibility = View.VISIBLE
        // A cert type chosen in this session supplies its own display name. Otherwise, for example
        // when a task resumes here, the title uses the cert type stored in the task state:
        // passport and ID card get fixed names, and anything else, null included, gets a generic
        // label.
        if (kycViewModel.selectedCertType.value != null) {
            binding.titleText.text = getString(
                R.string.kyc_input_profile_title,
                kycViewModel.selectedCertType.value!!.value
            )
        } else {
            when (kycViewModel.taskState?.cert_data?.cert_type) {
                "PASSPORT" -> {
                    binding.titleText.text = getString(
                        R.string.kyc_input_profile_title,
                        getString(R.string.kyc_passport_name)
                    )
                }
                "ID_CARD" -> {
                    binding.titleText.text =
                        getString(
                            R.string.kyc_input_profile_title,
                            getString(R.string.kyc_id_card_foreign)
                        )
                }
                else -> {
                    binding.titleText.text =
                        getString(
                            R.string.kyc_input_profile_title,
                            getString(R.string.kyc_document_place)
                        )
                }
            }
        }
        binding.submitButton.setOnClickListener {
            uploadDocumentInfo()
        }
        // Prefills the three text fields from the saved user profile in the task state, when the
        // task state has one.
        kycViewModel.taskState?.user_profile?.let {
            firstNameEt.setText(it.first_name)
            lastNameEt.setText(it.last_name)
            binding.documentNumberEt.setText(it.cert_number)
        }
        // Each watcher stores the edited text in the view model and then re-evaluates the submit
        // button.
        lastNameEt.textChangeWithAfter(lifecycleScope) {
            kycViewModel.lastName = it.toString()
            binding.submitButton.isEnabled = checkInputCompleted()
        }
        firstNameEt.textChangeWithAfter(lifecycleScope) {
            // first and middle name are kept together, separated by a space
            kycViewModel.firstName =
                listOfNotNull(firstNameEt.text.toString(), middleNameEt?.text?.toString())
                    .filter { name -> name.isNotBlank() }
                    .joinToString(" ")
            binding.submitButton.isEnabled = checkInputCompleted()
        }
        // Present only with the general layout. It rebuilds the same combined value as the
        // first-name watcher, for example first "Ana" and middle "Lu" give "Ana Lu", while a blank
        // middle name is filtered out and leaves just "Ana".
        middleNameEt?.textChangeWithAfter(lifecycleScope) {
            kycViewModel.firstName =
                listOfNotNull(firstNameEt.text.toString(), middleNameEt?.text?.toString())
                    .filter { name -> name.isNotBlank() }
                    .joinToString(" ")
            binding.submitButton.isEnabled = checkInputCompleted()
        }
        binding.documentNumberEt.textChangeWithAfter(lifecycleScope) {
            kycViewModel.documentNumber = it.toString()
            binding.submitButton.isEnabled = checkInputCompleted()
        }
        binding.genderButton.setOnClickListener {
            showGenderChoose()
        }
        // LiveData delivers the current value once the owner is active, so the label and button
        // state reflect a gender chosen earlier without further input; null shows a dash.
        kycViewModel.gender.observe(this) {
            if (it != null) {
                binding.genderText.text = it.name
            } else {
                binding.genderText.text = "-"
            }
            binding.submitButton.isEnabled = checkInputCompleted()
        }
        binding.birthDateButton.setOnClickListener {
            // Recomputed on each click, so the allowed birth range reflects whatever issue or
            // expiration date has been picked by then.
            val dateConstraint = createBirthCalendarConstraints()
            MaterialDatePicker.Builder.datePicker()
                .setTheme(R.style.MaterialCalendarTheme)
                .setSelection(kycViewModel.birthDate.value)
                .setTitleText(R.string.kyc_choose_birth_date)
                .setCalendarConstraints(dateConstraint)
                .build().also { materialDatePicker ->
                    materialDatePicker.addOnPositiveButtonClickListener {
                        // The picker returns the selected day as UTC epoch milliseconds; the
                        // birthDate observer below then redraws the label and button.
                        kycViewModel.setBirthDate(it)
                    }
                }
                .show(parentFragmentManager, "BirthDatePicker")
        }
        // Unlike gender, a null birth date clears the label to empty text rather than a dash.
        kycViewModel.birthDate.observe(this) {
            if (it != null) {
                binding.birthDateText.text = TimeUtil.format(it, "yyyy-MM-dd")
            } else {
                binding.birthDateText.text = ""
            }
            binding.submitButton.isEnabled = checkInputCompleted()
        }
        binding.issueDateButton.setOnClickListener {
            // Issue-date window runs from the birth date, or from maxAgeDate when none is set, up
            // to now. Example: with a birth date set, both the days before it and the days after
            // today are disabled.
            val constraintBuilder =
                CalendarConstraints.Builder().setEnd(
                    Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis
                )
            val validators: MutableList<CalendarConstraints.DateValidator> =
                mutableListOf(DateValidatorPointBackward.now())
            if (kycViewModel.birthDate.value != null) {
                //issue date must after birth date
                constraintBuilder.setStart(kycViewModel.birthDate.value!!)
                validators.add(DateValidatorPointForward.from(kycViewModel.birthDate.value!!))
            } else {
                // Without a birth date, the lower bound is the oldest allowed birth date, so no
                // issue date more than maxAge years back can be picked.
                validators.add(DateValidatorPointForward.from(maxAgeDate))
            }

            // allOf accepts a day only if every validator does, so the selectable days are the
            // intersection of the backward and forward bounds.
            constraintBuilder.setValidator(CompositeDateValidator.allOf(validators))
            MaterialDatePicker.Builder.datePicker()
                .setTheme(R.style.MaterialCalendarTheme)
                .setSelection(kycViewModel.issueDate.value)
                .setTitleText(R.string.kyc_choose_document_issue_date)
                .setCalendarConstraints(constraintBuilder.build())
                .build().also { materialDatePicker ->
                    materialDatePicker.addOnPositiveButtonClickListener {
                        kycViewModel.setIssueDate(it)
                    }
                }
                .show(parentFragmentManager, "DocumentIssueDatePicker")
        }
        kycViewModel.issueDate.observe(this) {
            if (it != null) {
                binding.issueDateText.text =
                    TimeUtil.format(it, "yyyy-MM-dd")
            } else {
                binding.issueDateText.text = ""
            }
            binding.submitButton.isEnabled = checkInputCompleted()
        }
        // Ticking the box waives the issue date: the stored date is cleared, the row is disabled
        // and its arrow tinted grey. Unticking re-enables the row but does not bring back the
        // cleared date, so the user must pick again.
        binding.issueDateCheckBox.setOnCheckedChangeListener { compoundButton, checked ->
            binding.issueDateButton.isEnabled = !checked
            val drawable =
                ContextCompat.getDrawable(requireContext(), R.drawable.vector_triangle_down_dark)
                    ?.let {
                        // DrawableCompat.wrap lets setTint take effect on older platform versions
                        // as well.
                        DrawableCompat.wrap(
                            it
                        )
                    }
            if (checked) {
                kycViewModel.setIssueDate(null)
                drawable?.setTint(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.grey_26
                    )
                )
            } else {
                drawable?.setTint(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.dark_primary
                    )
                )
            }
            binding.issueDateArrow.setImageDrawable(drawable)
            // A ticked box counts as a satisfied issue date in checkInputCompleted, so this can
            // enable submit even though the date is null.
            binding.submitButton.isEnabled = checkInputCompleted()
        }
        binding.expirationRow.setOnClickListener {
            // Uses MaterialDatePicker's today in UTC, so the lower bound is the start of today in
            // UTC and today itself stays selectable.
            val now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = MaterialDatePicker.todayInUtcMilliseconds() }
            val constraintBuilder =
                CalendarConstraints.Builder()
                    .setStart(now.timeInMillis)
                    .setValidator(
                        DateValidatorPointForward.from(
                            now.timeInMillis
                        )
                    )
            MaterialDatePicker.Builder.datePicker()
                .setTheme(R.style.MaterialCalendarTheme)
                .setSelection(kycViewModel.expirationDate.value)
                .setTitleText(R.string.kyc_choose_document_expiration_date)
                .setCalendarConstraints(constraintBuilder.build())
                .build().also { materialDatePicker ->
                    materialDatePicker.addOnPositiveButtonClickListener {
                        kycViewModel.setExpirationDate(it)
                    }
                }
                .show(parentFragmentManager, "DocumentExpirationDatePicker")
        }
        // Same pattern as the issue-date checkbox: ticking waives and clears the expiration date
        // and greys the arrow, and checkInputCompleted treats the ticked box as a valid answer.
        binding.expirationCheckBox.setOnCheckedChangeListener { compoundButton, checked ->
            binding.expirationRow.isEnabled = !checked
            val drawable =
                ContextCompat.getDrawable(requireContext(), R.drawable.vector_triangle_down_dark)
                    ?.let {
                        DrawableCompat.wrap(
                            it
                        )
                    }
            if (checked) {
                kycViewModel.setExpirationDate(null)
                drawable?.setTint(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.grey_26
                    )
                )
            } else {
                drawable?.setTint(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.dark_primary
                    )
                )
            }
            binding.expirationArrow.setImageDrawable(drawable)
            binding.submitButton.isEnabled = checkInputCompleted()
        }
        kycViewModel.expirationDate.observe(this) {
            if (it != null) {
                binding.expirationText.text =
                    TimeUtil.format(it, "yyyy-MM-dd")
            } else {
                binding.expirationText.text = ""
            }
            binding.submitButton.isEnabled = checkInputCompleted()
        }

        // Opens the country list through the launcher declared at the end of the class; the chosen
        // country arrives in that launcher's callback, not here.
        binding.nationalityButton.setOnClickListener {
            nationalityCountryLauncher.launch(
                CountryChooseActivity.createIntent(
                    requireContext(),
                    "KYC_NATIONALITY",
                    title = getString(R.string.kyc_select_nationality_title)
                )
            )
        }
        // Shows the chosen country's name on the button itself rather than in a separate label.
        kycViewModel.nationality.observe(this) {
            binding.nationalityButton.text = it.name
        }
    }

    /**
     * Ends the page timing that onResume starts with trackPageStart, so each pause closes the
     * session opened by the preceding resume.
     */
    override fun onPause() {
        super.onPause()
        EventTracker.trackPageEnd("kyc_document_content_page")
    }

    override fun onResume() {
        super.onResume()
        activity?.setTitle(getString(R.string.kyc_input_profile))
        EventTracker.trackPageStart()

        // Each resume refills the fields from the view model, showing null as an empty field.
        lastNameEt.setText(kycViewModel.lastName ?: "")

        // Reverses the join above. The middle-name field keeps its text, and the first name gets
        // the stored string without it: "Rosa Maria" and "Quill" come back as typed.
        if (middleNameEt != null && kycViewModel.firstName.isNotNullOrEmpty()) {
            firstNameEt.setText(kycViewModel.firstName!!.removeSuffix(middleNameEt!!.text.toString()).trim())
        } else {
            firstNameEt.setText(kycViewModel.firstName ?: "")
        }

        binding.documentNumberEt.setText(kycViewModel.documentNumber ?: "")
        binding.nationalityButton.text = kycViewModel.nationality.value?.name ?: ""
    }

    /**
     * True only when all three texts are non-empty; gender, birth date and nationality are set;
     * and each document date is either chosen or waived by its checkbox. Called after each text,
     * date, gender and checkbox change above.
     */
    private fun checkInputCompleted(): Boolean {
        return !TextUtils.isEmpty(kycViewModel.lastName)
                && !TextUtils.isEmpty(kycViewModel.firstName)
                && !TextUtils.isEmpty(kycViewModel.documentNumber)
                && kycViewModel.gender.value != null
                && kycViewModel.birthDate.value != null
                && kycViewModel.nationality.value != null
                && (kycViewModel.issueDate.value != null || binding.issueDateCheckBox.isChecked)
                && (kycViewModel.expirationDate.value != null || binding.expirationCheckBox.isChecked)
    }

    /**
     * The end is the earlier of minAgeDate and the issue date, or of minAgeDate and the expiration
     * date when no issue date is set. Example: an issue date after minAgeDate leaves the end at
     * minAgeDate, while an earlier one pulls it back to the issue date. The expiration date is
     * ignored whenever an issue date exists.
     */
    private fun createBirthCalendarConstraints(): CalendarConstraints {
        val start = maxAgeDate
        val end = when {
            kycViewModel.issueDate.value != null -> {
                minOf(kycViewModel.issueDate.value!!, minAgeDate)
            }
            kycViewModel.expirationDate.value != null -> {
                minOf(kycViewModel.expirationDate.value!!, minAgeDate)
            }
            else -> {
                minAgeDate
            }
        }

        //birth date lies between maxAge and minAge years ago, and not after the document dates
        return CalendarConstraints.Builder()
            .setStart(start)
            .setEnd(end)
            .setValidator(
                CompositeDateValidator.allOf(
                    listOf(
                        DateValidatorPointForward.from(start),
                        DateValidatorPointBackward.before(end),
                    ),
                )
            )
            .build()
    }

    /**
     * Prefers the sub-type key over the main key; empty when no cert type is selected, e.g. a task
     * resumed at this step.
     */
    private val certType: String
        get() = kycViewModel.selectedCertType.value?.let { it.sub_type?.key ?: it.key } ?: ""

    /**
     * Precondition: initView has inflated one name layout. The final !! throws if none is bound,
     * so these getters must not be read before initView.
     */
    private val firstNameEt: EditText
        get() = nameInputZhBinding?.firstNameEt ?: nameInputPassportBinding?.firstNameEt ?: nameInputGeneralBinding?.firstNameEt!!
    private val lastNameEt: EditText
        get() = nameInputZhBinding?.lastNameEt ?: nameInputPassportBinding?.lastNameEt ?: nameInputGeneralBinding?.lastNameEt!!
    /**
     * Null unless the general layout was inflated, which is why callers reach it through safe
     * calls.
     */
    private val middleNameEt: EditText?
        get() = nameInputGeneralBinding?.middleNameEt

    /**
     * 显示性别选择框
     */
    private fun showGenderChoose() {
        // The clicked position is used directly as an index into this same list, so the order here
        // decides which gender each row sets.
        val genders = arrayListOf(
            GenderBean("MALE", R.string.kyc_gender_male),
            GenderBean("FEMALE", R.string.kyc_gender_female)
        )
        GenderChooseDialog.create(genders, object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                kycViewModel.setGender(genders[position])
            }
        }).show(parentFragmentManager, "GenderChooseDialog")
    }

    /**
     * 提交资料
     */
    private fun uploadDocumentInfo() {
        // Each tap starts a new submission and registers a new callback on the returned result,
        // with this fragment as the lifecycle owner.
        kycViewModel.submitDocumentInfo().observe(this,
            object : RequestCallback<KycTaskStateResponse?> {
                override fun onStart() {
                    // The loading dialog shown here is dismissed in every terminal callback except
                    // onCancel, which does nothing.
                    showLoadingDialog()
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    Logger.d("ProfileStepsFragment", e.toString())
                    // Shows the exception message, or the exception's string form when the message
                    // is null.
                    show(e.message ?: e.toString())
                    // Exceptions are tracked with the code "-1", while server failures in
                    // onFailure pass their own numeric code.
                    EventTracker.track(
                        "document_content_submit",
                        kycViewModel.selectedCountry.value?.code,
                        certType,
                        false,
                        "-1",
                        e.message
                    )
                }

                override fun onFinish() {
                    dismissLoadingDialog()
                }

                override fun onCancel() {
                }

                override fun onSuccess(data: KycTaskStateResponse?) {
                    dismissLoadingDialog()
                    // Moves the shared step counter on by one; the !! requires currentStep to
                    // already hold a value when the submission succeeds.
                    kycViewModel.setCurrentStep(kycViewModel.currentStep.value!! + 1)
                    EventTracker.track(
                        "document_content_submit",
                        kycViewModel.selectedCountry.value?.code,
                        certType,
                        true,
                        null,
                        null
                    )
                }

                override fun onFailure(code: Int, message: String, data: KycTaskStateResponse?) {
                    dismissLoadingDialog()
                    show(message)
                    EventTracker.track(
                        "document_content_submit",
                        kycViewModel.selectedCountry.value?.code,
                        certType,
                        false,
                        code.toString(),
                        message
                    )
                }
            })
    }

    /**
     * Registered as a property initializer, so registration happens at construction, before the
     * fragment is created, as the Activity Result API requires. Only RESULT_OK with a "country"
     * parcelable extra updates the nationality; a cancel or a missing extra leaves the earlier
     * choice unchanged.
     */
    private val nationalityCountryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.getParcelableExtra<CountryContainer>("country")
                    ?.also {
                        kycViewModel.setNationality(it)
                    }
            }
        }
}
