/*
 * Carries a nonce tied to a biometric action type and flattens both into a Parcel as two strings,
 * which are read back in the same order.
 */
package com.jalnevik.coincola.bean.biometric

import android.os.Parcel
import android.os.Parcelable

data class BiometricNonceResponse(
    val action_type: String,
    val nonce: String,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(action_type)
        parcel.writeString(nonce)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BiometricNonceResponse> {

        /**
         * Fields are read in write order, and a null string from the parcel throws at the non-null
         * assertion.
         */
        override fun createFromParcel(parcel: Parcel): BiometricNonceResponse =
            BiometricNonceResponse(
                parcel.readString()!!,
                parcel.readString()!!,
            )

        override fun newArray(size: Int): Array<BiometricNonceResponse?> = arrayOfNulls(size)
    }
}
