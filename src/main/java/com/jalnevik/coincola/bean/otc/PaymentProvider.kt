/*
 * Holds a payment provider keyed by code as an Android Parcelable. writeToParcel and the Parcel
 * constructor move its five fields in one fixed order, and equality looks at code alone.
 */
package com.jalnevik.coincola.bean.otc

import android.os.Parcel
import android.os.Parcelable

data class PaymentProvider(override val code: String, val name: String?,
                           val abbreviated_name: String? = null, val channel: String, val is_popular: Boolean = false) :
        AdapterConstrain(code), Parcelable {
    /**
     * Reads the fields in writeToParcel's order. is_popular comes back true for any nonzero int,
     * which matches the 1 or 0 that is written.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readInt() != 0
    )

    override fun equals(other: Any?): Boolean {
        if (other === this)
            return true
        if (other !is PaymentProvider)
            return false
        // Only code counts, so two providers with code "X" but different names or channels compare
        // equal.
        return code == other.code
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(abbreviated_name)
        parcel.writeString(channel)
        parcel.writeInt(if (is_popular) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PaymentProvider> {
        override fun createFromParcel(parcel: Parcel): PaymentProvider {
            return PaymentProvider(parcel)
        }

        override fun newArray(size: Int): Array<PaymentProvider?> {
            return arrayOfNulls(size)
        }
    }

}
