/*
 * Holds one advertisement from the user's own list. It passes the shared listing fields up to
 * AdItemBean and adds its own status, creation time, fee rate and disable details. It is sent
 * between Android components through a Parcel. The Parcel constructor must read values in exactly
 * the order writeToParcel writes them, so any added or reordered field has to change in both
 * places.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable
import com.jalnevik.coincola.bean.otc.OldPaymentProvider
import java.math.BigDecimal

/**
 * 我的广告
 */
data class MyAdvertisementItemBean(
    override val id: String,
    override val country_code: String,
    override val crypto_currency: String,
    override val currency: String,
    override val price: BigDecimal,
    override val min_amount: BigDecimal,
    override val max_amount: BigDecimal,
    override val advertiser: AdvertiserBean?,
    override val payment_providers: ArrayList<OldPaymentProvider>,
    override val discount_rate: String?,
    override val exact_amounts: ArrayList<Int> = ArrayList(),
    override val tags: ArrayList<String> = ArrayList(),
    val currency_to_usd_margin_price: BigDecimal? = null,
    val created: Long,
    val disabled: Long?,
    val type: String,
    val fee_rate: BigDecimal?,
    val status: String,
    val advertisement_type: String,
    val disabled_type: String?,
    val disabled_reason: String?,
    val margin: String?,

    ) : AdItemBean(
    id,
    country_code,
    crypto_currency,
    currency,
    price,
    min_amount,
    max_amount,
    advertiser,
    payment_providers,
    discount_rate,
    exact_amounts,
    tags
), Parcelable {
    /**
     * Reads values in the order they were written. The readString()!! calls throw if a non-null
     * string field arrives as null, and the three amount casts need price, min_amount and
     * max_amount to have been written non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!.toString(),
        parcel.readString()!!.toString(),
        parcel.readString()!!.toString(),
        parcel.readString()!!.toString(),
        parcel.readSerializable()!! as BigDecimal,
        parcel.readSerializable()!! as BigDecimal,
        parcel.readSerializable()!! as BigDecimal,
        parcel.readParcelable(MyAdvertisementItemBean::class.java.classLoader),
        ArrayList<OldPaymentProvider>().apply {
            // The count that writeToParcel writes first says how many providers follow. Each
            // provider is then read in place by its own creator, with no class marker.
            repeat(parcel.readInt()) {
                add(OldPaymentProvider.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readString(),
        ArrayList<Int>().apply {
            // This uses the same count-then-values layout, so exact_amounts [100, 500] arrives as
            // 2, 100, 500.
            repeat(parcel.readInt()) {
                add(parcel.readInt())
            }
        },
        parcel.createStringArrayList()!!,
        parcel.readSerializable() as BigDecimal?,
        parcel.readLong(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        parcel.readString()!!.toString(),
        parcel.readSerializable() as BigDecimal?,
        parcel.readString()!!.toString(),
        parcel.readString()!!.toString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(country_code)
        parcel.writeString(crypto_currency)
        parcel.writeString(currency)
        parcel.writeSerializable(price)
        parcel.writeSerializable(min_amount)
        parcel.writeSerializable(max_amount)
        // writeParcelable writes the advertiser along with its class name, which is why the reader
        // passes a class loader for it.
        parcel.writeParcelable(advertiser, flags)
        // The list size goes before the entries so the constructor knows how many providers to
        // read.
        parcel.writeInt(payment_providers.size)
        payment_providers.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeString(discount_rate)
        parcel.writeInt(exact_amounts.size)
        parcel.let {
            exact_amounts.forEach {
                parcel.writeInt(it)
            }
        }
        parcel.writeStringList(tags)
        parcel.writeSerializable(currency_to_usd_margin_price)
        parcel.writeLong(created)
        // A flag int records whether disabled is set: 1 followed by the long, or only 0. For
        // example, null writes just 0, and the reader then yields null without reading a long.
        disabled?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: let {
            parcel.writeInt(0)
        }
        parcel.writeString(type)
        // fee_rate and currency_to_usd_margin_price may be null. The reader casts them back to a
        // nullable BigDecimal.
        parcel.writeSerializable(fee_rate)
        parcel.writeString(status)
        parcel.writeString(advertisement_type)
        parcel.writeString(disabled_type)
        parcel.writeString(disabled_reason)
        parcel.writeString(margin)
    }

    /**
     * Android calls this to rebuild single beans and to size arrays of them.
     */
    companion object CREATOR : Parcelable.Creator<MyAdvertisementItemBean> {
        override fun createFromParcel(parcel: Parcel): MyAdvertisementItemBean {
            return MyAdvertisementItemBean(parcel)
        }

        override fun newArray(size: Int): Array<MyAdvertisementItemBean?> {
            return arrayOfNulls(size)
        }
    }


}
