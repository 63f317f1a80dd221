/*
 * Pairs a non-null key with a value for one residence proof type and can be passed through an
 * Android Parcel, which writes the key and then the value.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class ResidenceProofBean(
    val key:String,
    val value:String
):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)
    }

    companion object CREATOR : Parcelable.Creator<ResidenceProofBean> {
        override fun createFromParcel(parcel: Parcel): ResidenceProofBean {
            return ResidenceProofBean(parcel)
        }

        override fun newArray(size: Int): Array<ResidenceProofBean?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads the key and then the value to match writeToParcel; the !! throws on a null string.
     */
    private constructor(parcel: Parcel) : this(
        key = parcel.readString()!!,
        value = parcel.readString()!!
    )
}
