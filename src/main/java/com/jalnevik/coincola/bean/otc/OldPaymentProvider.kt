/*
 * Holds one payment provider as an Android Parcelable whose channel is never null once it is
 * built. The init block fills a missing channel from payment_type, and getChannel reads it.
 * writeToParcel and the Parcel constructor carry all six fields in the same order, so a provider
 * can be passed between components intact.
 */
package com.jalnevik.coincola.bean.otc

import android.os.Parcel
import android.os.Parcelable

data class OldPaymentProvider(val key: String, val name: String?, val icon_url: String?, val payment_type: String,
                              val abbreviated_name: String?, private var channel: String?
) : AdapterConstrain(key), Parcelable {
    init {
        // Without an explicit channel, derive it from the payment type
        if (channel == null) {
            // Any payment_type other than the exact string "GIFT_CARD" gives "BANK_TRANSFER". The
            // check is case-sensitive, so "gift_card" also becomes "BANK_TRANSFER".
            channel = if (payment_type != "GIFT_CARD") "BANK_TRANSFER" else "GIFT_CARD"
        }
    }

    fun getChannel(): String {
        // This cannot throw: channel is private and is assigned only in init, which leaves it
        // non-null.
        return channel!!
    }

    /**
     * Reads the fields in writeToParcel's order. key and payment_type use !! because they are
     * always written from non-null properties.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString()
    )

    // Equal only to an OldPaymentProvider with the same fields
    override fun equals(other: Any?): Boolean {
        if (other === this)
            return true
        if (other !is OldPaymentProvider)
            return false
        return key == other.key && name == other.name && icon_url == other.icon_url &&
                payment_type == other.payment_type && abbreviated_name == other.abbreviated_name &&
                channel == other.channel
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(name)
        parcel.writeString(icon_url)
        parcel.writeString(payment_type)
        parcel.writeString(abbreviated_name)
        parcel.writeString(channel)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OldPaymentProvider> {
        override fun createFromParcel(parcel: Parcel): OldPaymentProvider {
            return OldPaymentProvider(parcel)
        }

        override fun newArray(size: Int): Array<OldPaymentProvider?> {
            return arrayOfNulls(size)
        }
    }

}
