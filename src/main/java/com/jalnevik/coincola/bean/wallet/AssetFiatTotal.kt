/*
 * Carries a fiat code, account values keyed by string and account details, mapped from JSON by
 * Jackson and passed between Android components as a Parcelable. The parcel holds fiat, then the
 * map size, then each key followed by its value, then the details. createFromParcel reads in
 * exactly that order, so a change to one side must be made to the other.
 */
package com.jalnevik.coincola.bean.wallet

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonProperty

data class AssetFiatTotal(val fiat: String,
                     @JsonProperty("account_values")
                     val accountValues: Map<String, AccountValue>,
                     @JsonProperty("account_details")
                     val accountDetails: AccountDetails) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fiat)
        accountValues.let { av ->
            dest.writeInt(av.size)
            av.forEach {
                dest.writeString(it.key)
                it.value.writeToParcel(dest, flags)
            }
        }
        accountDetails.writeToParcel(dest, flags)
    }

    companion object CREATOR : Parcelable.Creator<AssetFiatTotal> {
        override fun createFromParcel(parcel: Parcel): AssetFiatTotal {
            return AssetFiatTotal(parcel.readString()!!, mutableMapOf<String, AccountValue>().also { av ->
                parcel.readInt().let { avSize ->
                    (0 until avSize).forEach {
                        // Each key is read before its value, mirroring the write loop, and the
                        // rebuilt map keeps the order the entries were written in.
                        av[parcel.readString()!!] = AccountValue.CREATOR.createFromParcel(parcel)
                    }
                }
            }, AccountDetails.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<AssetFiatTotal?> {
            return arrayOfNulls(size)
        }
    }
}
