/*
 * Holds a crypto currency's buy and sell thresholds with a head-row flag, and carries them through
 * an Android Parcel.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable

data class ThresholdsViewData(val crypto_currency:String ="",val thresholdBuy:String="",val thresholdSell:String="",val isHead:Boolean=false) : Parcelable {

    companion object CREATOR : Parcelable.Creator<ThresholdsViewData> {
        override fun createFromParcel(parcel: Parcel): ThresholdsViewData {
            // Reads the three strings and the int in the order writeToParcel writes them; the !!
            // throws if a string comes back null.
            return ThresholdsViewData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ThresholdsViewData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(crypto_currency)
        out.writeString(thresholdBuy)
        out.writeString(thresholdSell)
        // isHead is written as 1 or 0, and any nonzero int reads back as true.
        out.writeInt(if (isHead) 1 else 0)

    }
}
