/*
 * Pairs a certificate type key and value with optional subtypes, parcelled by code that @Parcelize
 * generates.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CertTypeBean(
    val key: String,
    val value: String,
    val sub_types: List<SubCertTypeItem>?
) : Parcelable
