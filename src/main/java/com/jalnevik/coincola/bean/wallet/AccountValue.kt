/*
 * Holds a USD value and a fiat value as strings, read by Jackson from the usd_value and fiat_value
 * keys, and parcels them for passing between Android components.
 */
package com.jalnevik.coincola.bean.wallet

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty

data class AccountValue(
    @JsonProperty("usd_value")
    val usdValue: String,
    @JsonProperty("fiat_value")
    val fiatValue: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(usdValue)
            writeString(fiatValue)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AccountValue> = object : Parcelable.Creator<AccountValue> {
            override fun createFromParcel(parcel: Parcel): AccountValue {
                // Reads usdValue and then fiatValue, matching the write order. If either side
                // swapped its order, the two values would be exchanged without any error.
                return AccountValue(
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<AccountValue?> {
                return arrayOfNulls(size)
            }
        }
    }

}
