/*
 * Deprecated wallet total entry with five string fields, passed as a Parcelable that writes the
 * fields in constructor order.
 */
package com.jalnevik.coincola.bean.wallet

import android.os.Parcel
import android.os.Parcelable

@Deprecated(message = "")
data class AssetTotal(
        val type: String,
        val currency: String,
        val amount: String,
        val crypto_currency: String,
        val quantity: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(currency)
        dest.writeString(amount)
        dest.writeString(crypto_currency)
        dest.writeString(quantity)
    }

    companion object CREATOR : Parcelable.Creator<AssetTotal> {
        override fun createFromParcel(parcel: Parcel): AssetTotal {
            // Reads the five strings back in write order; each is asserted non-null, so a parcel
            // holding a null string throws here.
            return AssetTotal(
                    parcel.readString()!!, parcel.readString()!!,
                    parcel.readString()!!, parcel.readString()!!, parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<AssetTotal?> {
            return arrayOfNulls(size)
        }
    }


}
