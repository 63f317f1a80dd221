/*
 * Holds one verification status string with an optional reason and three optional numbers, and
 * moves them through an Android Parcel, so the writer and the Parcel constructor must use the same
 * field order.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class KycStateResponse(
    val status: String,
    val reason: String? = null,
    val created: Long? = null,
    val current_fail_times: Int? = null,
    val forbid_verify_time: Long? = null
) : Parcelable {
    /**
     * Each nullable number is read as a 0/1 flag, and the value is read only when the flag is
     * nonzero; a null first string makes the non-null assertion on status throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt().let { if (it == 0) null else parcel.readLong() },
        parcel.readInt().let { if (it == 0) null else parcel.readInt() },
        parcel.readInt().let { if (it == 0) null else parcel.readLong() }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        parcel.writeString(reason)
        // For example, created = 5 writes 1 and then 5L, while a null created writes only 0.
        parcel.writeInt(created?.let { 1 } ?: 0)
        created?.let { parcel.writeLong(it) }
        parcel.writeInt(current_fail_times?.let { 1 } ?: 0)
        current_fail_times?.let { parcel.writeInt(it) }
        parcel.writeInt(forbid_verify_time?.let { 1 } ?: 0)
        forbid_verify_time?.let { parcel.writeLong(it) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<KycStateResponse> {
        override fun createFromParcel(parcel: Parcel): KycStateResponse {
            return KycStateResponse(parcel)
        }

        override fun newArray(size: Int): Array<KycStateResponse?> {
            return arrayOfNulls(size)
        }
    }
}
