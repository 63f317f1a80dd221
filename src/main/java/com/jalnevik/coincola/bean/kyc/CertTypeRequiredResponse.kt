/*
 * Carries the same country, certificate type and style data as a flat response, with the type and
 * sub type as plain strings, not nested items. The constructor reads the fields in the exact order
 * writeToParcel writes them, so both must change together.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class CertTypeRequiredResponse(
    val country_code: String,
    val cert_type: String,
    val cert_style_required: List<String>,
    val sub_cert_type: String?,
    val methods: List<String>?
) : Parcelable {
    /**
     * country_code, cert_type and cert_style_required are asserted non-null on read, while the sub
     * type and methods may come back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createStringArrayList()!!,
        parcel.readString(),
        parcel.createStringArrayList()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(country_code)
        parcel.writeString(cert_type)
        parcel.writeStringList(cert_style_required)
        // sub_cert_type may be null, which Parcel writes and reads back as null.
        parcel.writeString(sub_cert_type)
        parcel.writeStringList(methods)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CertTypeRequiredResponse> {
        override fun createFromParcel(parcel: Parcel): CertTypeRequiredResponse {
            return CertTypeRequiredResponse(parcel)
        }

        override fun newArray(size: Int): Array<CertTypeRequiredResponse?> {
            return arrayOfNulls(size)
        }
    }
}
