/*
 * Holds one identity document's image URLs, number, dates and holder details, and moves them
 * through an Android Parcel. Each of the seventeen fields is written as a string and read back by
 * CREATOR in the same order. Adding, removing or reordering a field therefore means changing both
 * lists together, or values land in the wrong properties.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class CertData(
    val cert_type: String,
    var sub_cert_type: String?,
    val front_url: String?,
    val back_url: String?,
    val cert_number: String?,
    val issued_date: String?,
    val expiry_date: String?,
    val last_name: String?,
    val first_name: String?,
    val full_name: String?,
    val gender: String?,
    val birth_country: String?,
    val birth_date: String?,
    val nationality: String?,
    val issuing_country: String?,
    val country_code: String?,
    val address: String?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // cert_type is the only non-null field. It must stay first because createFromParcel reads
        // the first string with !!.
        dest.writeString(cert_type)
        dest.writeString(sub_cert_type)
        dest.writeString(front_url)
        dest.writeString(back_url)
        dest.writeString(cert_number)
        dest.writeString(issued_date)
        dest.writeString(expiry_date)
        dest.writeString(last_name)
        dest.writeString(first_name)
        dest.writeString(full_name)
        dest.writeString(gender)
        dest.writeString(birth_country)
        dest.writeString(birth_date)
        dest.writeString(nationality)
        dest.writeString(issuing_country)
        dest.writeString(country_code)
        dest.writeString(address)
    }

    /**
     * Returns 0 because only strings are written, with no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CertData> = object : Parcelable.Creator<CertData> {
            override fun createFromParcel(source: Parcel): CertData {
                // The constructor is called by position, so the second string read becomes
                // sub_cert_type and the last becomes address. A null written for any field after
                // cert_type comes back as null.
                return CertData(
                    source.readString()!!,
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString()
                )
            }
            override fun newArray(size: Int): Array<CertData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
