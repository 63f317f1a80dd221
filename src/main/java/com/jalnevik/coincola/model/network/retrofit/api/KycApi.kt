/*
 * Retrofit suspend endpoints for identity verification, each answering the ApiResponse envelope.
 * Paths are relative, so they resolve against the client's base URL, and the v1 prefix is part of
 * the level-2 path only. Form-encoded POSTs send their @Field values as the body, the GETs carry
 * no parameters, and the @Body methods send a RequestBody that the caller builds, content type
 * included.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.kyc.CertTypeRequiredResponse
import com.jalnevik.coincola.bean.kyc.CountryListResponse
import com.jalnevik.coincola.bean.kyc.DocumentSubmitResponse
import com.jalnevik.coincola.bean.kyc.IxsafenTokenResponse
import com.jalnevik.coincola.bean.kyc.KycMultiValidate
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse
import com.jalnevik.coincola.bean.kyc.LivenessSubmitResponse
import com.jalnevik.coincola.bean.kyc.SupportCertTypeResponse
import com.jalnevik.coincola.bean.kyc.EmployStatusResponse
import com.jalnevik.coincola.bean.kyc.IndustryTypeResponse
import com.jalnevik.coincola.bean.kyc.KycStateResponse
import com.jalnevik.coincola.bean.kyc.OccupationTypeResponse
import com.jalnevik.coincola.bean.kyc.ResidenceProofResponse
import com.jalnevik.coincola.bean.kyc.SourceOfFundsResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap

interface KycApi {

    /**
     * The countries offered for a scene, e.g. OTC_GENERAL or a KYC scene.
     */
    @FormUrlEncoded
    @POST("kyc/country_codes")
    suspend fun getCountryCode(@Field("scene") scene: String): ApiResponse<CountryListResponse>

    @GET("kyc/industries")
    suspend fun getIndustries(): ApiResponse<IndustryTypeResponse>

    @GET("kyc/occupations")
    suspend fun getOccupations(): ApiResponse<OccupationTypeResponse>

    @GET("kyc/employ_status")
    suspend fun getEmployStatuses(): ApiResponse<EmployStatusResponse>

    @GET("kyc/source_of_funds")
    suspend fun getSourceOfFunds(): ApiResponse<SourceOfFundsResponse>

    @GET("kyc/residence_proof_types")
    suspend fun getResidenceProofTypes(): ApiResponse<ResidenceProofResponse>

    /**
     * Level 2: the additional answers and the proof of residence with its file; answers the new
     * level-2 state.
     */
    @Multipart
    @POST("v1/kyc/level2/submit")
    suspend fun submitLevel2(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part file: MultipartBody.Part
    ): ApiResponse<KycStateResponse>

    // Level 1: the document types of an issuing country, what a type needs, the capture SDK's
    // token, the contacts to bind first, then the steps of the review task.

    @FormUrlEncoded
    @POST("kyc/cert_types")
    suspend fun getSupportedCertTypes(@Field("country_code") countryCode: String): ApiResponse<SupportCertTypeResponse>

    /**
     * Retrofit leaves out a field whose value is null, so a cert type without a sub type sends
     * only country_code and cert_type.
     */
    @FormUrlEncoded
    @POST("kyc/cert_type_required")
    suspend fun getCertTypeRequired(
        @Field("country_code") countryCode: String,
        @Field("cert_type") certType: String,
        @Field("sub_cert_type") subCertType: String?
    ): ApiResponse<CertTypeRequiredResponse>

    /**
     * A POST with no parameters: Retrofit sends it with an empty body.
     */
    @POST("kyc/sdk_token")
    suspend fun getSdkToken(): ApiResponse<IxsafenTokenResponse>

    @GET("kyc/multi_validate")
    suspend fun getMultiValidate(): ApiResponse<KycMultiValidate>

    /**
     * The body goes out as is, with no converter, so its bytes and media type come wholly from the
     * caller.
     */
    @POST("kyc/document/sdk_result")
    suspend fun submitSdkDocument(@Body body: RequestBody): ApiResponse<DocumentSubmitResponse>

    @POST("kyc/document/upload")
    suspend fun uploadDocument(@Body body: RequestBody): ApiResponse<KycTaskStateResponse>

    /**
     * The nullable data type means a successful answer may carry no task state, and the caller has
     * to allow for null.
     */
    @FormUrlEncoded
    @POST("kyc/profile")
    suspend fun submitProfile(@FieldMap fields: Map<String, String>): ApiResponse<KycTaskStateResponse?>

    /**
     * Each map entry becomes one form field, named by its key.
     */
    @FormUrlEncoded
    @POST("kyc/additional")
    suspend fun submitAdditional(@FieldMap fields: Map<String, String>): ApiResponse<KycTaskStateResponse>

    /**
     * A raw body like submitSdkDocument; the answer is a liveness result rather than a task state.
     */
    @POST("kyc/liveness")
    suspend fun submitLiveness(@Body body: RequestBody): ApiResponse<LivenessSubmitResponse>
}
