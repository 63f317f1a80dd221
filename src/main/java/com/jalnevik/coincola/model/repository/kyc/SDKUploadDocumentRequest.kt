/*
 * Parcelable value bundling a document verification result with country, certificate type and
 * sub-type, side identifiers, message and failure reason; it does no work itself.
 */
package com.jalnevik.coincola.model.repository.kyc

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class SDKUploadDocumentRequest(
    val verifyResult: String,
    val countryCode: String,
    val certType: String,
    val subCertType: String?,
    val frontId: String? = null,
    val backId: String? = null,
    val msg: String? = null,
    val verify_fail_reason: String? = null
) : Parcelable
