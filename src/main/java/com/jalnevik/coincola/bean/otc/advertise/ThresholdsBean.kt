/*
 * Holds a threshold for one trade type and crypto currency, all kept as strings, and carries it
 * through a Parcel.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable

data class ThresholdsBean(
    val trade_type: String,
    val crypto_currency: String,
    val threshold: String
) : Parcelable {
    /**
     * Fields are read in write order, and a null string makes the constructor throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!.toString(),
        parcel.readString()!!.toString(),
        parcel.readString()!!.toString()
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here must match the constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(trade_type)
        parcel.writeString(crypto_currency)
        parcel.writeString(threshold)
    }

    companion object CREATOR : Parcelable.Creator<ThresholdsBean> {
        override fun createFromParcel(parcel: Parcel): ThresholdsBean {
            return ThresholdsBean(parcel)
        }

        override fun newArray(size: Int): Array<ThresholdsBean?> {
            return arrayOfNulls(size)
        }
    }
}
