/*
 * Carries a liveness check outcome as a parcelable value and turns it into a multipart form body.
 * The two required fields are always sent, and the two optional ones are sent only when non-null.
 */
package com.jalnevik.coincola.model.repository.kyc

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import okhttp3.MultipartBody
import okhttp3.RequestBody

@Parcelize
class LivenessRequest(
    val livenessVerifyResult: String,
    val liveType: String,
    private val liveDataId: String? = null,
    private val message: String? = null
) : Parcelable {

    fun buildRequestBody(): RequestBody {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        builder.addFormDataPart(
            "liveness_verify_result",
            livenessVerifyResult
        )
        builder.addFormDataPart("live_type", liveType)
        // Null optional fields are skipped entirely rather than sent as empty parts, so the server
        // then sees no live_data_id or message key.
        liveDataId?.let {
            builder.addFormDataPart("live_data_id", it)
        }
        message?.let {
            builder.addFormDataPart("message", it)
        }
        return builder.build()
    }
}
