/*
 * Pairs a complaint reason with its display text and carries both through a Parcel, written and
 * read in the same order.
 */
package com.jalnevik.coincola.bean.otc

import android.os.Parcel
import android.os.Parcelable

data class ComplainReason(val reason: String, val display: String) : Parcelable {
    /**
     * Both strings must be present. A null read from the parcel fails the !! check and throws a
     * NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(reason)
        parcel.writeString(display)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ComplainReason> {
        override fun createFromParcel(parcel: Parcel): ComplainReason {
            return ComplainReason(parcel)
        }

        override fun newArray(size: Int): Array<ComplainReason?> {
            return arrayOfNulls(size)
        }
    }

}
