/*
 * Describes a country by its code, name, popularity flag and optional area code, icon and group
 * name, and parcels them field by field in declaration order.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable

data class CountryContainer(
    val code: String,
    val name: String,
    val is_popular: Boolean = false,
    val area_code: String? = null,
    val icon: String? = null,
    var groupName: String? = null
) : Parcelable {
    /**
     * The flag is read as an int where any nonzero value means true. Code and name are asserted
     * non-null, so a parcel holding null there throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeInt(if (is_popular) 1 else 0)
        parcel.writeString(area_code)
        parcel.writeString(icon)
        // groupName is the only mutable field, so its value at the time of writing is what gets
        // parcelled.
        parcel.writeString(groupName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CountryContainer> {
        override fun createFromParcel(parcel: Parcel): CountryContainer {
            return CountryContainer(parcel)
        }

        override fun newArray(size: Int): Array<CountryContainer?> {
            return arrayOfNulls(size)
        }
    }
}
