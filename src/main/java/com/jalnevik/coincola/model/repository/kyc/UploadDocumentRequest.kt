/*
 * Holds the country, certificate type and image URIs for a document upload, and builds a multipart
 * form from them by reading each image's bytes. The front image is required, while the back image
 * and sub-type are added only when present. upload_method is always sent and defaults to
 * PHOTO_ALBUM.
 */
package com.jalnevik.coincola.model.repository.kyc

import android.net.Uri
import android.os.Parcelable

import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.utils.UriUtils

import kotlinx.parcelize.Parcelize

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 上传证明
 */
@Parcelize
class UploadDocumentRequest(
    private val countryCode: String,
    private val certType: String,
    private val frontUri: Uri,
    private val backUri: Uri? = null,
    private val subCertType: String?,
    private val uploadMethod: String = "PHOTO_ALBUM"
) : Parcelable {

    fun buildRequestBody(): RequestBody {
        // The !! makes a null read of the front image throw here, before any form part is built.
        val frontContent = UriUtils.readBytes(frontUri)!!.toRequestBody("image/*".toMediaType())
        // Whether a back part is sent depends on whether bytes came back, not only on backUri
        // being set.
        val backContent = UriUtils.readBytes(backUri)?.toRequestBody("image/*".toMediaType())

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        builder.addFormDataPart("country_code", countryCode)
        builder.addFormDataPart("cert_type", certType)
        builder.addFormDataPart("front", UriUtils.getFileName(Utils.getContext(), frontUri), frontContent)

        backContent?.let {
            builder.addFormDataPart("back", UriUtils.getFileName(Utils.getContext(), backUri!!), it)
        }
        subCertType?.let {
            builder.addFormDataPart("sub_cert_type", subCertType)
        }
        builder.addFormDataPart("upload_method",uploadMethod)
        return builder.build()

    }
}
