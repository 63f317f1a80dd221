/*
 * Holds a key/value employment status entry for Parcel transfer. The key is written first and the
 * value second, and the constructor reads them back in that order.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class EmployStatusBean(
    val key: String,
    val value: String
) : Parcelable {
    /**
     * Either string read back as null fails the non-null assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EmployStatusBean> {
        override fun createFromParcel(parcel: Parcel): EmployStatusBean {
            return EmployStatusBean(parcel)
        }

        override fun newArray(size: Int): Array<EmployStatusBean?> {
            return arrayOfNulls(size)
        }
    }
}
