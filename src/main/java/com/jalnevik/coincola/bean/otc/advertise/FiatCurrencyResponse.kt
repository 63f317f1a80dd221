/*
 * Holds a list of fiat currency entries and writes it to a Parcel as a count followed by each
 * entry in turn. The companion reads the count back and rebuilds that many entries, so both sides
 * must keep the same order.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable

data class FiatCurrencyResponse(
        val fiat_currencies: List<CurrencyBean>
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(fiat_currencies.size)
        fiat_currencies.forEach { it.writeToParcel(parcel,flags) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FiatCurrencyResponse> {
        override fun createFromParcel(parcel: Parcel): FiatCurrencyResponse {
            // The count written first tells how many entries follow; an empty list round-trips as
            // a zero count with no entries.
            val size = parcel.readInt()
            val list = ArrayList<CurrencyBean>(size)
            for (i in 0 until size){
                list.add(CurrencyBean.CREATOR.createFromParcel(parcel))
            }
            return FiatCurrencyResponse(list)
        }

        override fun newArray(size: Int): Array<FiatCurrencyResponse?> {
            return arrayOfNulls(size)
        }
    }
}
