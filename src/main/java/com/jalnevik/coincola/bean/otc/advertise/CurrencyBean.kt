/*
 * Describes a fiat currency by its code, an optional name and a popularity flag that defaults to
 * false. It is parcelled as two strings followed by an int.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable

data class CurrencyBean(
    val code: String,
    val name: String?,
    val is_popular: Boolean = false
) : Parcelable {
    /**
     * Only code is asserted non-null, and name may come back null. The flag is true for any
     * nonzero int, which matches the 1 or 0 written below.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeInt(if (is_popular) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CurrencyBean> {
        override fun createFromParcel(parcel: Parcel): CurrencyBean {
            return CurrencyBean(parcel)
        }

        override fun newArray(size: Int): Array<CurrencyBean?> {
            return arrayOfNulls(size)
        }
    }
}
