/*
 * Pairs a country code with a required CertTypeItem, required certificate styles and optional
 * methods for Parcel transfer. The nested item is written inline by its own writeToParcel and read
 * back with its CREATOR, so the read order must match the write order.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class CertTypeRequired(
    val country_code: String,
    val cert_type: CertTypeItem,
    val cert_style_required: List<String>,
    val methods: List<String>?
) : Parcelable {
    /**
     * cert_style_required must not be null on read, or the assertion throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        CertTypeItem.CREATOR.createFromParcel(parcel),
        parcel.createStringArrayList()!!,
        parcel.createStringArrayList()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(country_code)
        cert_type.writeToParcel(parcel, flags)
        parcel.writeStringList(cert_style_required)
        // A null methods list is written as a missing list and reads back as null.
        parcel.writeStringList(methods)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CertTypeRequired> {
        override fun createFromParcel(parcel: Parcel): CertTypeRequired {
            return CertTypeRequired(parcel)
        }

        override fun newArray(size: Int): Array<CertTypeRequired?> {
            return arrayOfNulls(size)
        }
    }
}
