/*
 * Holds five balance strings for one account entry and copies all five to and from a Parcel.
 * Jackson reads two of them from the snake_case keys usd_balance and fiat_balance.
 */
package com.jalnevik.coincola.bean.wallet

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty

data class AccountDetailsItem(
    val available: String,
    val holds: String,
    var balance: String,
    @JsonProperty("usd_balance")
    val usdBalance: String,
    @JsonProperty("fiat_balance")
    val fiatBalance: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor order, and createFromParcel reads them back by position.
     * Adding or reordering a field means changing both methods together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(available)
            writeString(holds)
            writeString(balance)
            writeString(usdBalance)
            writeString(fiatBalance)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AccountDetailsItem> = object : Parcelable.Creator<AccountDetailsItem> {
            override fun createFromParcel(parcel: Parcel): AccountDetailsItem {
                // Each !! throws if its slot holds null. Only parcels written by writeToParcel
                // from non-null strings can be read back.
                return AccountDetailsItem(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<AccountDetailsItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
