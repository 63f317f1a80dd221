/*
 * Holds a verification task's status, optional text fields and four optional nested Parcelable
 * objects, and moves them through an Android Parcel. The three strings come first, then each
 * nested object behind its flag, so the writer and reader orders must match exactly.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class KycTaskStateResponse(
    var task_status: String,
    var country_code: String? = null,
    var fail_reason_message: String? = null,
    var cert_data: CertData? = null,
    var user_profile: KycUserProfile? = null,
    var face_verify_result: LivenessResult? = null,
    var additional: AdditionalBean? = null
) : Parcelable {

    // Each nested object is preceded by a presence flag written in writeToParcel
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else CertData.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else KycUserProfile.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else LivenessResult.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else AdditionalBean.CREATOR.createFromParcel(parcel)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(task_status)
        parcel.writeString(country_code)
        parcel.writeString(fail_reason_message)
        // A nested object writes its own fields straight after its 1 flag; a null object leaves
        // only the 0, which tells the constructor to skip that CREATOR call.
        parcel.writeInt(cert_data?.let { 1 } ?: 0)
        cert_data?.writeToParcel(parcel, flags)
        parcel.writeInt(user_profile?.let { 1 } ?: 0)
        user_profile?.writeToParcel(parcel, flags)
        parcel.writeInt(face_verify_result?.let { 1 } ?: 0)
        face_verify_result?.writeToParcel(parcel, flags)
        parcel.writeInt(additional?.let { 1 } ?: 0)
        additional?.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Kotlin exposes this named companion as the static CREATOR field that Android looks up when
     * it rebuilds the object from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<KycTaskStateResponse> {
        override fun createFromParcel(parcel: Parcel): KycTaskStateResponse {
            return KycTaskStateResponse(parcel)
        }

        /**
         * Returns an array of nulls of the requested size.
         */
        override fun newArray(size: Int): Array<KycTaskStateResponse?> {
            return arrayOfNulls(size)
        }
    }

}
