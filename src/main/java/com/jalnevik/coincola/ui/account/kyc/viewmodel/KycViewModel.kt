/*
 * State shared by the KYC screens. The container part keeps both levels' states and rule lists.
 * The level-1 flow part keeps the current step, the review task, the chosen issuing country and
 * document type, pending capture requests, the profile and the additional answers.
 * submitDocumentInfo and submit copy the server's task state into taskState, which the result
 * screen reads. Choices the screens must follow are held in LiveData, while every request function
 * returns a new LiveData on each call.
 */
package com.jalnevik.coincola.ui.account.kyc.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import com.ixsafen.android.sdk.capture.upload.FaceCaptureVariant
import com.jalnevik.coincola.bean.kyc.CertTypeBean
import com.jalnevik.coincola.bean.kyc.CertTypeItem
import com.jalnevik.coincola.bean.kyc.CertTypeRequiredResponse
import com.jalnevik.coincola.bean.kyc.EmployStatusBean
import com.jalnevik.coincola.bean.kyc.EmployStatusResponse
import com.jalnevik.coincola.bean.kyc.Equity
import com.jalnevik.coincola.bean.kyc.GenderBean
import com.jalnevik.coincola.bean.kyc.IndustryTypeBean
import com.jalnevik.coincola.bean.kyc.IndustryTypeResponse
import com.jalnevik.coincola.bean.kyc.IxsafenTokenResponse
import com.jalnevik.coincola.bean.kyc.KycMultiValidate
import com.jalnevik.coincola.bean.kyc.KycStateResponse
import com.jalnevik.coincola.bean.kyc.KycStateResponseWrapper
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse
import com.jalnevik.coincola.bean.kyc.OccupationTypeBean
import com.jalnevik.coincola.bean.kyc.OccupationTypeResponse
import com.jalnevik.coincola.bean.kyc.SourceOfFundsBean
import com.jalnevik.coincola.bean.kyc.SourceOfFundsResponse
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.repository.kyc.LivenessRequest
import com.jalnevik.coincola.model.repository.kyc.SDKUploadDocumentRequest
import com.jalnevik.coincola.model.repository.requestLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * KYC: the two levels' states and limits (the container), and the level-1 flow shared by its
 * steps: the step shown, the review task, the document chosen, the profile and additional
 * answers. Each request is a new LiveData to observe.
 */
class KycViewModel : ViewModel() {

    /**
     * A getter, so the client is looked up on every use.
     */
    private val api get() = RetrofitClient.instance.kycApi

    // ---- Container: both levels ----

    private val level1 = MutableLiveData<KycStateResponse>()
    private val level2 = MutableLiveData<KycStateResponse>()
    /**
     * Stays null until a rules load succeeds. A failed load leaves it null, so the next call tries
     * again.
     */
    private val rules = MutableLiveData<KycStateResponseWrapper>()
    /**
     * Becomes true on the first update and is never reset.
     */
    private var loaded = false

    fun level1State(): LiveData<KycStateResponse> = level1
    fun level2State(): LiveData<KycStateResponse> = level2

    /** The limits of each level; asked of the server once. */
    fun level1Equities(): LiveData<List<Equity>> = Transformations.map(loadRules()) { it.level1_rules.orEmpty() }
    /**
     * Each call returns a new mapped LiveData over the same rules source, so both levels share one
     * load. A missing list maps to an empty one.
     */
    fun level2Equities(): LiveData<List<Equity>> = Transformations.map(loadRules()) { it.level2_rules.orEmpty() }

    private fun loadRules(): LiveData<KycStateResponseWrapper> {
        // Loads only while rules is null. Any exception or missing data is dropped and leaves
        // rules null.
        if (rules.value == null) viewModelScope.launch {
            // The call runs on the IO dispatcher, and the value is set back on viewModelScope's
            // main dispatcher, where setting LiveData.value is allowed.
            runCatching { withContext(Dispatchers.IO) { RetrofitClient.instance.apiService.getKycStateV1() } }
                .getOrNull()?.data?.let { rules.value = it }
        }
        return rules
    }

    fun isLoaded(): Boolean = loaded

    /** The states of level 1 and level 2, in that order. */
    fun update(data: List<KycStateResponse>) {
        loaded = true
        // Index 0 is level 1 and index 1 is level 2. If the list is shorter, the missing level's
        // LiveData keeps its old value. Extra entries are ignored.
        data.getOrNull(0)?.let { level1.value = it }
        data.getOrNull(1)?.let { level2.value = it }
    }

    // ---- Level 1: the flow ----

    var kycState: KycStateResponse? = null
    /**
     * Replaced by updateTaskState and by the responses of submitDocumentInfo and submit.
     */
    var taskState: KycTaskStateResponse? = null

    /**
     * Starts at 0 and is never set to null, which the !! in nextStep depends on.
     */
    private val _currentStep = MutableLiveData(0)
    val currentStep: LiveData<Int> = _currentStep
    fun setCurrentStep(step: Int) {
        _currentStep.value = step
    }

    /**
     * Example: step 2 becomes 3. No upper bound is checked here.
     */
    fun nextStep() = setCurrentStep(currentStep.value!! + 1)

    fun updateTaskState(state: KycTaskStateResponse) {
        taskState = state
    }

    // ---- Document: issuing country and type ----

    private val issuingCountries = MutableLiveData<List<CountryContainer>?>()
    private val _selectedCountry = MutableLiveData<CountryContainer?>()
    val selectedCountry: LiveData<CountryContainer?> = _selectedCountry
    private val supportedCertTypes = MutableLiveData<List<CertTypeBean>?>()
    private val _selectedCertType = MutableLiveData<CertTypeItem?>()
    val selectedCertType: LiveData<CertTypeItem?> = _selectedCertType
    val certTypeRequired = MutableLiveData<CertTypeRequiredResponse?>()

    fun issuingCountries(): LiveData<List<CountryContainer>?> = issuingCountries
    fun setIssuingCountries(countries: List<CountryContainer>?) {
        issuingCountries.value = countries
    }

    fun selectIssuingCountry(country: CountryContainer?) {
        _selectedCountry.value = country
    }

    /** The document types of the selected issuing country. */
    fun certTypes(): LiveData<List<CertTypeBean>?> = supportedCertTypes
    fun setSupportedCertTypes(countryCode: String?, certTypes: List<CertTypeBean>) {
        // A null code, or one matching the selected country, is accepted. A reply for a country
        // that is no longer selected is dropped, so it cannot replace the list for the newer
        // choice.
        if (countryCode == null || countryCode == selectedCountry.value?.code) supportedCertTypes.value = certTypes
    }

    fun selectCertType(certType: CertTypeItem?) {
        _selectedCertType.value = certType
    }

    fun setCertTypeRequired(required: CertTypeRequiredResponse?) {
        certTypeRequired.value = required
    }

    fun requestIssuingCountries(): LiveData<BaseResponse<Any?>> = request {
        // Repackages the response so that the country list itself becomes its data.
        api.getCountryCode("KYC_ISSUING_COUNTRY").let { ApiResponse(it.data?.country_codes, it.code, it.message, it.success) }
    }

    fun requestSupportedCertTypes(countryCode: String): LiveData<BaseResponse<Any?>> = request {
        api.getSupportedCertTypes(countryCode)
    }

    /** What the selected type needs (sides, upload methods); a type must be selected. */
    fun requestCertTypeRequired(): LiveData<BaseResponse<Any?>> {
        // Both selections must be set first; if either is null, this throws NullPointerException
        // before any request starts.
        val country = selectedCountry.value!!.code
        val certType = selectedCertType.value!!
        // The sub-type key is sent as null when the chosen item has no sub-type.
        return request { api.getCertTypeRequired(country, certType.key, certType.sub_type?.key) }
    }

    /**
     * A computed property: each read starts a new request.
     */
    val ixsafenToken: LiveData<BaseResponse<IxsafenTokenResponse>>
        get() = requestLiveData { api.getSdkToken() }

    val multiValidate: LiveData<BaseResponse<KycMultiValidate>>
        get() = requestLiveData { api.getMultiValidate() }

    // ---- Capture results waiting to be sent ----

    private val _documentRequest = MutableLiveData<SDKUploadDocumentRequest?>()
    val documentRequest: LiveData<SDKUploadDocumentRequest?> = _documentRequest
    fun setDocumentRequest(request: SDKUploadDocumentRequest?) {
        _documentRequest.value = request
    }

    private val _livenessRequest = MutableLiveData<LivenessRequest?>()
    val livenessRequest: LiveData<LivenessRequest?> = _livenessRequest
    fun setLivenessRequest(request: LivenessRequest?) {
        _livenessRequest.value = request
    }

    /** The live type of the liveness check under way. */
    var livenessId: String? = null

    /**
     * Falls back to MOTION's name when no variant is given.
     */
    fun resolveFaceVariant(variant: FaceCaptureVariant?): String = variant?.name ?: FaceCaptureVariant.MOTION.name

    // ---- Profile ----

    var firstName: String? = null
    var lastName: String? = null
    var documentNumber: String? = null

    private val _gender = MutableLiveData<GenderBean?>()
    val gender: LiveData<GenderBean?> = _gender
    fun setGender(gender: GenderBean?) {
        _gender.value = gender
    }

    private val _birthDate = MutableLiveData<Long?>()
    val birthDate: LiveData<Long?> = _birthDate
    fun setBirthDate(date: Long?) {
        _birthDate.value = date
    }

    private val _issueDate = MutableLiveData<Long?>()
    val issueDate: LiveData<Long?> = _issueDate
    fun setIssueDate(date: Long?) {
        _issueDate.value = date
    }

    private val _expirationDate = MutableLiveData<Long?>()
    val expirationDate: LiveData<Long?> = _expirationDate
    fun setExpirationDate(date: Long?) {
        _expirationDate.value = date
    }

    private val _nationality = MutableLiveData<CountryContainer>()
    val nationality: LiveData<CountryContainer> = _nationality
    fun setNationality(country: CountryContainer) {
        _nationality.value = country
    }

    /** Sends the profile as entered; the answer is the task's new state. */
    fun submitDocumentInfo(): LiveData<BaseResponse<KycTaskStateResponse?>> {
        val certType = selectedCertType.value
        // Type and sub-type come from the current selection, or else from the task's saved
        // document data. Dates are formatted as yyyy-MM-dd, and null entries are left out, so the
        // !! cannot fail.
        val fields = mapOf(
            "first_name" to firstName,
            "last_name" to lastName,
            "cert_number" to documentNumber,
            "cert_type" to (certType?.key ?: taskState?.cert_data?.cert_type),
            "sub_cert_type" to (certType?.sub_type?.key ?: taskState?.cert_data?.sub_cert_type),
            "gender" to gender.value?.key,
            "birth_date" to birthDate.value?.let { TimeUtil.format(it, "yyyy-MM-dd") },
            "issued_date" to issueDate.value?.let { TimeUtil.format(it, "yyyy-MM-dd") },
            "expiry_date" to expirationDate.value?.let { TimeUtil.format(it, "yyyy-MM-dd") },
            "nationality" to nationality.value?.code
        ).filterValues { it != null }.mapValues { it.value!! }
        // A response that carries data replaces taskState inside the request itself.
        return requestLiveData<KycTaskStateResponse?> { api.submitProfile(fields).also { r -> r.data?.let { taskState = it } } }
    }

    // ---- Additional answers ----

    var birthCountry: CountryContainer? = null
    var residenceCountry: CountryContainer? = null
    var industry: IndustryTypeBean? = null
    var occupation: OccupationTypeBean? = null
    var employStatus: EmployStatusBean? = null
    var sourceOfFunds: SourceOfFundsBean? = null
    var pep: Boolean? = null

    fun getIndustryList(): LiveData<BaseResponse<IndustryTypeResponse>> = requestLiveData { api.getIndustries() }
    fun getOccupationList(): LiveData<BaseResponse<OccupationTypeResponse>> = requestLiveData { api.getOccupations() }
    fun getEmploymentList(): LiveData<BaseResponse<EmployStatusResponse>> = requestLiveData { api.getEmployStatuses() }
    fun getSourceFundsList(): LiveData<BaseResponse<SourceOfFundsResponse>> = requestLiveData { api.getSourceOfFunds() }

    /**
     * Starts at 0; only updateSubmitCount changes it.
     */
    private val _submitCount = MutableLiveData(0)
    val submitCount: LiveData<Int> = _submitCount

    /** One more submission of the additional answers stood: the flow moves on to the liveness check. */
    fun updateSubmitCount(count: Int) {
        // Stores the given value rather than adding to the count, then advances the step exactly
        // once.
        _submitCount.value = count
        nextStep()
    }

    /** Sends the additional answers; the answer is the task's new state. */
    fun submit(): LiveData<BaseResponse<Any?>> {
        // Unanswered entries are dropped, so only the answers given are sent and the !! cannot
        // fail.
        val fields = mapOf(
            "pep" to pep?.toString(),
            "birth_country" to birthCountry?.code,
            "residence_country" to residenceCountry?.code,
            "industry" to industry?.key,
            "occupation" to occupation?.key,
            "employ_status" to employStatus?.key,
            "source_of_funds" to sourceOfFunds?.key
        ).filterValues { it != null }.mapValues { it.value!! }
        // Response data, when present, replaces taskState, as in submitDocumentInfo.
        return request { api.submitAdditional(fields).also { r -> r.data?.let { taskState = it } } }
    }

    /** A request whose answer its observers take as Any. */
    private fun request(block: suspend () -> ApiResponse<out Any?>): LiveData<BaseResponse<Any?>> = requestLiveData {
        // Copies data, code, message and success unchanged into an ApiResponse<Any?>, so requests
        // of different response types share one observer type.
        block().let { ApiResponse<Any?>(it.data, it.code, it.message, it.success) }
    }
}
