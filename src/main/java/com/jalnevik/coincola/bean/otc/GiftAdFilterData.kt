/*
 * Keeps the amount and tag chosen as a gift-ad filter. The fields are mutable, so one instance can
 * be edited and cleared in place.
 */
package com.jalnevik.coincola.bean.otc

import android.os.Parcel
import android.os.Parcelable

data class GiftAdFilterData(
    var amount: String? = null,
    var tag: String? = null
) : Parcelable {
    /**
     * Clears both fields to null, which is the same state as the default constructor.
     */
    fun reset() {
        amount = null
        tag = null
    }

    /**
     * Reads amount and then tag, matching the order used by writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeString(tag)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GiftAdFilterData> {
        override fun createFromParcel(parcel: Parcel): GiftAdFilterData {
            return GiftAdFilterData(parcel)
        }

        override fun newArray(size: Int): Array<GiftAdFilterData?> {
            return arrayOfNulls(size)
        }
    }
}
