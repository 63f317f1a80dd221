/*
 * Holds the level-2 answers in plain fields and setters while the user moves between the
 * additional step and the proof step. It also builds the requests that load the choice lists and
 * send everything. Each load function, and each read of residenceProofList or submitResult, calls
 * requestLiveData anew, so every call starts a new request. Only the proof file is kept in
 * LiveData, so the proof screen can react when a file is picked.
 */
package com.jalnevik.coincola.ui.account.kyc.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.jalnevik.coincola.bean.kyc.EmployStatusBean
import com.jalnevik.coincola.bean.kyc.EmployStatusResponse
import com.jalnevik.coincola.bean.kyc.IndustryTypeBean
import com.jalnevik.coincola.bean.kyc.IndustryTypeResponse
import com.jalnevik.coincola.bean.kyc.KycStateResponse
import com.jalnevik.coincola.bean.kyc.OccupationTypeBean
import com.jalnevik.coincola.bean.kyc.OccupationTypeResponse
import com.jalnevik.coincola.bean.kyc.ResidenceProofBean
import com.jalnevik.coincola.bean.kyc.ResidenceProofResponse
import com.jalnevik.coincola.bean.kyc.SourceOfFundsBean
import com.jalnevik.coincola.bean.kyc.SourceOfFundsResponse
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.repository.requestLiveData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * KYC level 2: the additional answers and the proof of residence, kept across its two steps and
 * sent together. Each load and the submit is a new request to observe.
 */
class KycLevel2ViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * A getter, so RetrofitClient.instance is looked up on every use rather than captured once.
     */
    private val api get() = RetrofitClient.instance.kycApi

    var birthCountry: CountryContainer? = null
    var industry: IndustryTypeBean? = null
    var occupation: OccupationTypeBean? = null
    var employStatus: EmployStatusBean? = null
    var sourceOfFunds: SourceOfFundsBean? = null
    /**
     * null means not answered, and such fields are left out of the submit.
     */
    var pep: Boolean? = null

    /** The name the proof must show; the level-1 profile is not kept here, so none. */
    val customerName: String? = null

    private var _residenceCountry: CountryContainer? = null
    val residenceCountry: CountryContainer? get() = _residenceCountry
    fun setResidenceCountry(country: CountryContainer) {
        _residenceCountry = country
    }

    private var _residentialAddress: String? = null
    val residentialAddress: String? get() = _residentialAddress
    fun setResidentialAddress(address: String) {
        _residentialAddress = address
    }

    private var _residenceProof: ResidenceProofBean? = null
    val residenceProof: ResidenceProofBean? get() = _residenceProof
    fun setResidenceProof(proof: ResidenceProofBean) {
        _residenceProof = proof
    }

    /**
     * null until setProofFile is called.
     */
    private val _proofUri = MutableLiveData<Uri?>()
    val proofUri: LiveData<Uri?> = _proofUri

    /** "PDF" or "IMAGE". */
    var proofFileType: String? = null
        private set

    /**
     * Sets the type before posting the uri, so an observer of proofUri already sees the matching
     * proofFileType. Setting LiveData.value must happen on the main thread.
     */
    fun setProofFile(uri: Uri, fileType: String) {
        proofFileType = fileType
        _proofUri.value = uri
    }

    fun loadIndustries(): LiveData<BaseResponse<IndustryTypeResponse>> = requestLiveData { api.getIndustries() }

    fun loadOccupations(): LiveData<BaseResponse<OccupationTypeResponse>> = requestLiveData { api.getOccupations() }

    fun loadEmployStatuses(): LiveData<BaseResponse<EmployStatusResponse>> = requestLiveData { api.getEmployStatuses() }

    /**
     * Sends the same request as loadEmployStatuses and returns identical data.
     */
    fun loadEmployStatusCategories(): LiveData<BaseResponse<EmployStatusResponse>> = loadEmployStatuses()

    fun loadSourceOfFunds(): LiveData<BaseResponse<SourceOfFundsResponse>> = requestLiveData { api.getSourceOfFunds() }

    /**
     * A computed property: every read starts a new request.
     */
    val residenceProofList: LiveData<BaseResponse<ResidenceProofResponse>>
        get() = requestLiveData { api.getResidenceProofTypes() }

    /**
     * Sends the answers with the proof file; the answer is the new level-2 state.
     */
    val submitResult: LiveData<BaseResponse<KycStateResponse>>
        get() = requestLiveData {
            // With no file picked, this throws IOException inside the request, so the failure
            // takes the same path as any other request error.
            val uri = proofUri.value ?: throw IOException("No proof file")
            val resolver = getApplication<Application>().contentResolver
            // A null stream from openInputStream becomes an IOException too. The whole file is
            // read into memory before upload.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Cannot read $uri")
            // Any value other than "PDF", including null, is sent as a JPEG.
            val pdf = proofFileType == "PDF"
            // Unanswered fields are dropped rather than sent empty, which is why the !! after
            // filterValues cannot fail. Example: pep=true with no birth country gives a part
            // "pep"="true" and no birth_country part.
            val fields = mapOf(
                "pep" to pep?.toString(),
                "birth_country" to birthCountry?.code,
                "industry" to industry?.key,
                "occupation" to occupation?.key,
                "employ_status" to employStatus?.key,
                "source_of_funds" to sourceOfFunds?.key,
                "residence_country" to residenceCountry?.code,
                "residence_proof_type" to residenceProof?.key,
                "residence_address" to residentialAddress,
                "file_type" to proofFileType
            ).filterValues { it != null }.mapValues { it.value!!.toRequestBody("text/plain".toMediaType()) }
            // The part name is always "file". Only the filename and media type follow the PDF
            // flag.
            val file = MultipartBody.Part.createFormData(
                "file", if (pdf) "proof.pdf" else "proof.jpg",
                bytes.toRequestBody((if (pdf) "application/pdf" else "image/jpeg").toMediaType())
            )
            api.submitLevel2(fields, file)
        }
}
