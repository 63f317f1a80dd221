/*
 * Carries a batch operation's total together with the lists of succeeded and failed ids, parcelled
 * as an int followed by the two string lists in that order.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable

data class BatchResponse(
    val total: Int,
    val success_ids: List<String>?,
    val failed_ids: List<String>?
) : Parcelable {
    /**
     * createStringArrayList returns null for a list written as null, so either id list may come
     * back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.createStringArrayList(),
        parcel.createStringArrayList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(total)
        parcel.writeStringList(success_ids)
        parcel.writeStringList(failed_ids)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BatchResponse> {
        override fun createFromParcel(parcel: Parcel): BatchResponse {
            return BatchResponse(parcel)
        }

        override fun newArray(size: Int): Array<BatchResponse?> {
            return arrayOfNulls(size)
        }
    }
}
