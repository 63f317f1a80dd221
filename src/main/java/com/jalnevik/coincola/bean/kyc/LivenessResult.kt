/*
 * Carries the outcome of a liveness check: a status, an optional failure reason and message, and
 * counts of failures, remaining attempts and the failure limit. It parcels these in declaration
 * order, three strings followed by three ints.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class LivenessResult(
    val verify_result: String,         //活体状态
    val fail_reason: String?,          //活体失败原因
    val fail_reason_message: String?,  //活体失败原因具体文案
    val fail_times: Int,               //已失败次数
    val available_times: Int,          //剩余次数
    val fail_threshold: Int,           //失败次数限制
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(verify_result)
        parcel.writeString(fail_reason)
        parcel.writeString(fail_reason_message)
        parcel.writeInt(fail_times)
        parcel.writeInt(available_times)
        parcel.writeInt(fail_threshold)
    }

    companion object CREATOR : Parcelable.Creator<LivenessResult> {
        override fun createFromParcel(parcel: Parcel): LivenessResult {
            // verify_result is declared non-null, so its readString is forced with !!. A parcel
            // holding null in that slot throws NullPointerException here.
            return LivenessResult(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
            )
        }

        override fun newArray(size: Int): Array<LivenessResult?> {
            return arrayOfNulls(size)
        }

    }
}
