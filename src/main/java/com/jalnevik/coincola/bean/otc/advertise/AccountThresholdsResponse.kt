/*
 * Carries two rate strings and two lists of ThresholdsBean, one general and one for gift cards,
 * across a Parcel. Each list is flattened as its size followed by each element's own parcel data.
 * The Parcel constructor rebuilds the lists in the same order, so the two methods must change
 * together.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable

data class AccountThresholdsResponse(val general_rate: String, val gift_card_ad_rate: String,
                                     val general_account_thresholds: List<ThresholdsBean>,
                                     val gift_card_account_thresholds: List<ThresholdsBean>) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            mutableListOf<ThresholdsBean>().let {
                // Reads the size that writeToParcel wrote, then that many ThresholdsBean entries;
                // a size of 0 yields an empty list.
                val size = parcel.readInt()
                for (i in 0 until size) {
                    it.add(ThresholdsBean.CREATOR.createFromParcel(parcel))
                }
                it
            },
            mutableListOf<ThresholdsBean>().let {
                // The gift-card list starts right after the last general entry, so it can only be
                // read after the first list has been fully consumed.
                val size = parcel.readInt()
                for (i in 0 until size) {
                    it.add(ThresholdsBean.CREATOR.createFromParcel(parcel))
                }
                it
            }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(general_rate)
        parcel.writeString(gift_card_ad_rate)
        parcel.writeInt(general_account_thresholds.size)
        general_account_thresholds.forEach{ it.writeToParcel(parcel, flags)}
        parcel.writeInt(gift_card_account_thresholds.size)
        gift_card_account_thresholds.forEach{ it.writeToParcel(parcel, flags)}
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AccountThresholdsResponse> {
        override fun createFromParcel(parcel: Parcel): AccountThresholdsResponse {
            return AccountThresholdsResponse(parcel)
        }

        override fun newArray(size: Int): Array<AccountThresholdsResponse?> {
            return arrayOfNulls(size)
        }
    }

}
