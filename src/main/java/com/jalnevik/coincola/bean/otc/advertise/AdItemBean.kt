/*
 * Describes one advertisement with its prices, limits, advertiser and payment providers, and lets
 * it be passed as an Android Parcelable. Jackson ignores price_usd and price_ngn, so they are not
 * filled from JSON, but the Parcel does carry them. writeToParcel and the Parcel constructor must
 * list the fields in the same order. Nullable lists get explicit markers so that null and empty
 * stay distinct.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnore
import com.jalnevik.coincola.bean.otc.OldPaymentProvider
import java.math.BigDecimal

open class AdItemBean(open val id: String, open val country_code: String, open val crypto_currency: String,
                      open val currency: String,
                      open val price: BigDecimal, open val min_amount: BigDecimal, open val max_amount: BigDecimal,
                      open val advertiser: AdvertiserBean?, open val payment_providers: ArrayList<OldPaymentProvider>,
                      open val discount_rate: String?,
                      open val exact_amounts: List<Int>?,
                      open val tags: List<String>?,
                      @JsonIgnore
                      var price_usd: BigDecimal? = null,
                      @JsonIgnore
                      var price_ngn: String? = null) : Parcelable {
    /**
     * The BigDecimal values go through Java serialization. The later cast to BigDecimal? lets a
     * null price_usd come back as null, while the three required prices are cast as non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readSerializable() as BigDecimal,
        parcel.readSerializable() as BigDecimal,
        parcel.readSerializable() as BigDecimal,
        parcel.readParcelable(AdItemBean::class.java.classLoader),
        arrayListOf<OldPaymentProvider>().let {
            // Providers are written without a class marker, so they are read straight through
            // OldPaymentProvider's CREATOR, one per counted entry.
            val size = parcel.readInt()
            for (i in 0 until size) {
                it.add(OldPaymentProvider.CREATOR.createFromParcel(parcel))
            }
            it
        },
        parcel.readString(),
        // A leading 0 marks a null list
        if (parcel.readInt() == 0)  null else mutableListOf<Int>().let {
            // Example: [5, 10] is written as 1, 2, 5, 10. After the 1 flag, this reads size 2 and
            // then the two ints. An empty list is written as 1, 0 and comes back empty rather than
            // null.
            val size = parcel.readInt()
            for (i in 0 until size) {
                it.add(parcel.readInt())
            }
            it
        },
        parcel.createStringArrayList(),
        parcel.readSerializable() as BigDecimal?,
        parcel.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(country_code)
        parcel.writeString(crypto_currency)
        parcel.writeString(currency)
        parcel.writeSerializable(price)
        parcel.writeSerializable(min_amount)
        parcel.writeSerializable(max_amount)
        parcel.writeParcelable(advertiser, flags)
        parcel.writeInt(payment_providers.size)
        payment_providers.forEach {
            it.writeToParcel(parcel, flags)
        }

        parcel.writeString(discount_rate)
        // Copied to a local because exact_amounts is an open property, which Kotlin will not
        // smart-cast after the null check.
        val exact_amounts = this.exact_amounts
        if (exact_amounts == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(exact_amounts.size)
            exact_amounts.forEach {
                parcel.writeInt(it)
            }
        }
        // writeStringList keeps null distinct from empty, so createStringArrayList in the
        // constructor returns null for null tags.
        parcel.writeStringList(tags)
        parcel.writeSerializable(price_usd)
        parcel.writeString(price_ngn)
    }

    companion object CREATOR : Parcelable.Creator<AdItemBean> {
        override fun createFromParcel(parcel: Parcel): AdItemBean {
            return AdItemBean(parcel)
        }

        override fun newArray(size: Int): Array<AdItemBean?> {
            return arrayOfNulls(size)
        }
    }

}
