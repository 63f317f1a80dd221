/*
 * Holds the payment provider and country chosen as an ad filter, either of which may be null, and
 * carries them through an Android Parcel. writeToParcel writes a presence flag before each value,
 * and the Parcel constructor reads them back in the same order, so the two must change together.
 */
package com.jalnevik.coincola.bean.otc

import android.os.Parcel
import android.os.Parcelable
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer

data class AdFilterData (
    var paymentProvider: PaymentProvider? = null,
    var country: CountryContainer? = null,
) : Parcelable {
    fun reset() {
        paymentProvider = null
        country = null
    }

    /**
     * A flag of 0 restores null. Any other value hands the parcel to that type's creator, which
     * reads the nested object that follows.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else PaymentProvider.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else CountryContainer.CREATOR.createFromParcel(parcel),
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (paymentProvider == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            paymentProvider!!.writeToParcel(parcel, flags)
        }

        if (country == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            country!!.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AdFilterData> {
        override fun createFromParcel(parcel: Parcel): AdFilterData {
            return AdFilterData(parcel)
        }

        override fun newArray(size: Int): Array<AdFilterData?> {
            return arrayOfNulls(size)
        }
    }
}
