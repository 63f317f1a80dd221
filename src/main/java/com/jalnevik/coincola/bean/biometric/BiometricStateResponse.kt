/*
 * Pairs a biometric action type with an enabled flag and writes both to a Parcel, with the flag
 * stored as an int.
 */
package com.jalnevik.coincola.bean.biometric

import android.os.Parcel
import android.os.Parcelable

data class BiometricStateResponse(
    val action_type: String,
    val enabled: Boolean,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(action_type)
        // True is written as 1 and false as 0, and createFromParcel treats any nonzero int as
        // true.
        parcel.writeInt(if (enabled) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BiometricStateResponse> {

        override fun createFromParcel(parcel: Parcel): BiometricStateResponse =
            BiometricStateResponse(
                parcel.readString()!!,
                parcel.readInt() != 0,
            )

        override fun newArray(size: Int): Array<BiometricStateResponse?> = arrayOfNulls(size)
    }
}
