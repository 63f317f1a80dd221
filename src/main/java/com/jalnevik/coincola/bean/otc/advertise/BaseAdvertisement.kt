/*
 * Holds one advertisement's fields and lets Android pass it between components by flattening it
 * into a Parcel and rebuilding it from one. The secondary constructor must read fields in exactly
 * the order writeToParcel writes them: three strings, price, advertiser, the provider list, three
 * nullable amounts, then the identification flag. The provider list is written as a count followed
 * by each provider's own fields, and is read back through OldPaymentProvider.CREATOR.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable
import com.jalnevik.coincola.bean.otc.OldPaymentProvider
import java.math.BigDecimal

open class BaseAdvertisement(
    val id: String,
    val crypto_currency: String,
    val currency: String,
    val price: BigDecimal,
    val advertiser: AdvertiserBean?,
    val payment_providers: ArrayList<OldPaymentProvider>,
    val min_amount: BigDecimal?,
    val max_amount: BigDecimal?,
    val currency_to_usd_margin_price: BigDecimal?,
    val require_identification:Boolean?
) : Parcelable {
    /**
     * The three strings are asserted non-null, so a parcel holding null there throws. The nullable
     * amounts come back null when they were written as null. The final flag reads a marker first:
     * 0 gives null, otherwise a second int where nonzero means true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readSerializable() as BigDecimal,
        parcel.readParcelable(BaseAdvertisement::class.java.classLoader),
        ArrayList<OldPaymentProvider>().apply {
            // For example, two providers give a count of 2 followed by two provider records read
            // in turn, and a count of 0 yields an empty list.
            val size = parcel.readInt()
            for (i in 0 until size) {
                add(OldPaymentProvider.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readSerializable() as BigDecimal?,
        parcel.readSerializable() as BigDecimal?,
        parcel.readSerializable() as BigDecimal?,
        parcel.run { if (readInt() == 0) null else readInt() != 0 }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(crypto_currency)
        parcel.writeString(currency)
        parcel.writeSerializable(price)
        parcel.writeParcelable(advertiser, flags)
        parcel.apply {
            // The count must come before the provider records so the reading side knows how many
            // records to consume, since they carry no separate header.
            writeInt(payment_providers.size)
            payment_providers.forEach {
                it.writeToParcel(this, flags)
            }
        }
        parcel.writeSerializable(min_amount)
        parcel.writeSerializable(max_amount)
        parcel.writeSerializable(currency_to_usd_margin_price)
        // A null value is written as a single 0, otherwise a 1 marker followed by the value
        require_identification.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BaseAdvertisement> {
        override fun createFromParcel(parcel: Parcel): BaseAdvertisement {
            return BaseAdvertisement(parcel)
        }

        override fun newArray(size: Int): Array<BaseAdvertisement?> {
            return arrayOfNulls(size)
        }
    }
}
