package com.jalnevik.coincola.ui.account.kyc

import android.content.Context
import com.ixsafen.android.sdk.capture.ui.options.FlowStep
import com.jalnevik.coincola.bean.kyc.DocumentSubmitResponse
import com.jalnevik.coincola.bean.kyc.LivenessSubmitResponse
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.repository.kyc.LivenessRequest
import com.jalnevik.coincola.model.repository.kyc.SDKUploadDocumentRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * What the KYC level-1 steps ask of their activity: the capture SDK's flows, the manual upload,
 * the submissions of their results and the questions page.
 */
interface KycActions {
    fun startIxsafenFlow(flowSteps: Array<FlowStep>)
    fun startDocumentScan()
    fun submitLiveness(request: LivenessRequest)
    fun submitDocumentCapture(request: SDKUploadDocumentRequest)
    fun launchDocumentUpload()
    fun openHybridQuestions()
}

/** Sends the liveness check's result; blocking, so run it off the main thread. */
suspend fun requestLivenessSubmit(request: LivenessRequest): ApiResponse<LivenessSubmitResponse> =
    RetrofitClient.instance.kycApi.submitLiveness(request.buildRequestBody())

/**
 * Sends the capture SDK's document result with the captured sides, which the SDK keeps in the
 * app's files (ixsafen/<id>.jpg).
 */
suspend fun requestDocumentUpload(request: SDKUploadDocumentRequest, context: Context): ApiResponse<DocumentSubmitResponse> {
    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("verify_result", request.verifyResult)
        .addFormDataPart("country_code", request.countryCode)
        .addFormDataPart("cert_type", request.certType)
    request.subCertType?.let { builder.addFormDataPart("sub_cert_type", it) }
    request.msg?.let { builder.addFormDataPart("msg", it) }
    request.verify_fail_reason?.let { builder.addFormDataPart("verify_fail_reason", it) }
    listOf("front" to request.frontId, "back" to request.backId).forEach { (side, id) ->
        if (id != null) {
            builder.addFormDataPart("${side}_id", id)
            val file = File(context.filesDir, "ixsafen/$id.jpg")
            if (file.exists()) builder.addFormDataPart(side, file.name, file.asRequestBody("image/jpeg".toMediaType()))
        }
    }
    return RetrofitClient.instance.kycApi.submitSdkDocument(builder.build())
}
