/*
 * Describes one occupation option as a key, a display value and a supported flag that defaults to
 * true. The flag is parcelled after the two strings, and both strings must be non-null when read.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class OccupationTypeBean(val key: String, val value: String, val supported: Boolean = true) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)
        // The flag is stored as an int, 1 or 0, and createFromParcel treats any nonzero value as
        // true.
        parcel.writeInt(if (supported) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<OccupationTypeBean> {
        override fun createFromParcel(parcel: Parcel): OccupationTypeBean {
            return OccupationTypeBean(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<OccupationTypeBean?> {
            return arrayOfNulls(size)
        }
    }
}
