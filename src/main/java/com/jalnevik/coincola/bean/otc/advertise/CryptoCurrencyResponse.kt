/*
 * Holds a list of crypto currencies and parcels it as a count followed by each bean's own fields.
 * The beans are written in place by calling their writeToParcel, not as nested parcelables.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable

data class CryptoCurrencyResponse(
    val crypto_currencies: List<CryptoCurrencyBean>
) : Parcelable {
    constructor(parcel: Parcel) : this(
        ArrayList<CryptoCurrencyBean>().apply {
            // For three beans, 3 is read and then three code strings, so the order must match
            // writeToParcel.
            val size = parcel.readInt()
            for (i in 0 until size) {
                add(CryptoCurrencyBean.CREATOR.createFromParcel(parcel))
            }
        })

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(crypto_currencies.size)
        crypto_currencies.forEach {
            it.writeToParcel(parcel,flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CryptoCurrencyResponse> {
        override fun createFromParcel(parcel: Parcel): CryptoCurrencyResponse {
            return CryptoCurrencyResponse(parcel)
        }

        override fun newArray(size: Int): Array<CryptoCurrencyResponse?> {
            return arrayOfNulls(size)
        }
    }
}
