/*
 * Wraps a single crypto currency code and parcels it as one string.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable

data class CryptoCurrencyBean(
    val code: String
) : Parcelable {
    /**
     * The string is asserted non-null, so a parcel whose code was written as null throws here.
     * CryptoCurrencyResponse also reads this layout directly, with no header.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CryptoCurrencyBean> {
        override fun createFromParcel(parcel: Parcel): CryptoCurrencyBean {
            return CryptoCurrencyBean(parcel)
        }

        override fun newArray(size: Int): Array<CryptoCurrencyBean?> {
            return arrayOfNulls(size)
        }
    }
}
