/*
 * Bundles six optional strings for a gift card page and carries them across a Parcel. All fields
 * default to null and are read-only, so changing any of them means building a new instance, for
 * example with copy().
 */
package com.jalnevik.coincola.bean.otc

import android.os.Parcel
import android.os.Parcelable

data class GiftCardPageArguments(
    val adType: String? = null,
    val currency: String? = null,
    val payment: String? = null,
    val tag: String? = null,
    val crypto_currency: String? = null,
    val amount: String? = null
) : Parcelable {
    /**
     * Reads the six strings in the exact order writeToParcel writes them. Because all six share
     * one type, swapping any two on either side would assign values to the wrong fields without an
     * error.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adType)
        parcel.writeString(currency)
        parcel.writeString(payment)
        parcel.writeString(tag)
        parcel.writeString(crypto_currency)
        parcel.writeString(amount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GiftCardPageArguments> {
        override fun createFromParcel(parcel: Parcel): GiftCardPageArguments {
            return GiftCardPageArguments(parcel)
        }

        override fun newArray(size: Int): Array<GiftCardPageArguments?> {
            return arrayOfNulls(size)
        }
    }
}
