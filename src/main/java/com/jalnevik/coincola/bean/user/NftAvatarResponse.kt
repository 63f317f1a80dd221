/*
 * Holds an avatar URL and an NFT flag, and flattens both into a Parcel so the object can be passed
 * between Android components.
 */
package com.jalnevik.coincola.bean.user

import android.os.Parcel
import android.os.Parcelable

class NftAvatarResponse(val url: String, val is_nft: Boolean) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NftAvatarResponse> = object : Parcelable.Creator<NftAvatarResponse> {
            override fun createFromParcel(parcel: Parcel): NftAvatarResponse {
                return NftAvatarResponse(parcel.readString()!!, parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<NftAvatarResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        // The Boolean is stored as an Int, 1 for true and 0 for false. createFromParcel treats any
        // nonzero Int as true.
        parcel.writeInt(if (is_nft) 1 else 0)
    }
}
