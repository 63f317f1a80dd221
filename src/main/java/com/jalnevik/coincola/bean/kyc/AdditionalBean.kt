/*
 * Carries one person's additional KYC answers and moves them through an Android Parcel.
 * writeToParcel and CREATOR.createFromParcel must handle the fields in the same order, because a
 * Parcel keeps no field names.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class AdditionalBean(
    val pep: Boolean,
    val industry: String,
    val occupation: String,
    val employ_status: String,
    val source_of_funds: String?,
    val birth_country: String,
    val residence_country: String
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // pep is stored as an int, 1 for true and 0 for false. On reading, any non-zero value
        // becomes true.
        dest.writeInt(if (pep) 1 else 0)
        dest.writeString(industry)
        dest.writeString(occupation)
        dest.writeString(employ_status)
        dest.writeString(source_of_funds)
        dest.writeString(birth_country)
        dest.writeString(residence_country)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdditionalBean> = object : Parcelable.Creator<AdditionalBean> {
            override fun createFromParcel(source: Parcel): AdditionalBean {
                // Fields are read in write order. Only source_of_funds may come back null; the
                // other strings are forced with !! and would throw on a written null.
                return AdditionalBean(
                    source.readInt() != 0,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString(),
                    source.readString()!!,
                    source.readString()!!
                )
            }

            override fun newArray(size: Int): Array<AdditionalBean?> {
                return arrayOfNulls(size)
            }
        }
    }
}
