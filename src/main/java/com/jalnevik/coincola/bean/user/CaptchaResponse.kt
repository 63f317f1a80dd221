/*
 * Holds the four string fields of a captcha result and flattens them into a Parcel so the object
 * can be passed between Android components.
 */
package com.jalnevik.coincola.bean.user

import android.os.Parcel
import android.os.Parcelable

data class CaptchaResponse(
    val lot_number: String,
    val pass_token: String,
    val gen_time: String,
    val captcha_output: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CaptchaResponse> = object : Parcelable.Creator<CaptchaResponse> {
            override fun createFromParcel(parcel: Parcel): CaptchaResponse {
                // Reads the strings in the same order writeToParcel writes them. Each !! throws on
                // a null slot, so every field must have been written non-null.
                return CaptchaResponse(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<CaptchaResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(lot_number)
        parcel.writeString(pass_token)
        parcel.writeString(gen_time)
        parcel.writeString(captcha_output)
    }
}
