/*
 * Holds a residence country and proof type, plus an optional proof description and URL, and can be
 * passed through an Android Parcel. writeToParcel writes the four strings in declaration order,
 * and the private constructor reads them back in that same order.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class ResidenceBean(
    val residence_country: String,
    val residence_proof_type: String,
    val residence_proof_description: String?,
    val residence_proof_url: String?
):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(residence_country)
        parcel.writeString(residence_proof_type)
        parcel.writeString(residence_proof_description)
        parcel.writeString(residence_proof_url)
    }

    companion object CREATOR : Parcelable.Creator<ResidenceBean> {
        override fun createFromParcel(parcel: Parcel): ResidenceBean {
            return ResidenceBean(parcel)
        }

        override fun newArray(size: Int): Array<ResidenceBean?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The read order must match writeToParcel; the !! throws if either required string reads back
     * as null.
     */
    private constructor(parcel: Parcel) : this(
        residence_country = parcel.readString()!!,
        residence_proof_type = parcel.readString()!!,
        residence_proof_description = parcel.readString(),
        residence_proof_url = parcel.readString()
    )
}
