/*
 * Holds two dispute flags, buyer_submit and buyer_won, and parcels them as two ints.
 */
package com.jalnevik.coincola.bean.otc.order

import android.os.Parcel
import android.os.Parcelable

data class DisputeData(val buyer_submit:Boolean,val buyer_won:Boolean) : Parcelable {

    companion object CREATOR : Parcelable.Creator<DisputeData> {
        override fun createFromParcel(parcel: Parcel): DisputeData {
            // Reads buyer_submit first, then buyer_won, to match writeToParcel; swapping the order
            // on one side would exchange the flags.
            return DisputeData(
                parcel.readInt() != 0,
               parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<DisputeData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0

    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // true is written as 1 and false as 0.
        out.writeInt(if (buyer_submit) 1 else 0)
        out.writeInt(if (buyer_won) 1 else 0)
    }
}
