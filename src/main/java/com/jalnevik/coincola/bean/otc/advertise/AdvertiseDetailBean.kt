/*
 * Holds the full details of one advertisement and moves them through an Android Parcel.
 * writeToParcel writes every field in a fixed sequence, and CREATOR.createFromParcel reads them
 * back in exactly that sequence. The two methods must change together: adding, removing or
 * reordering a field on one side shifts every later read on the other. Nullable lists and the
 * nullable Int and Boolean fields are preceded by an int marker, 0 for null and 1 for present,
 * because the calls used for them have no null form of their own.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable
import com.jalnevik.coincola.bean.otc.OldPaymentProvider
import java.math.BigDecimal

data class AdvertiseDetailBean (
    val id: String,
    val crypto_currency:String,
    val currency:String,
    val country_code : String?,
    val price: BigDecimal,
    val advertiser: AdvertiserBean?,
    val payment_providers: ArrayList<OldPaymentProvider>?,

    val advertisement_type: String,  //取值为 GIFT_CARD 或者 GENERAL
    val trade_type: String,

    var status:String?,
    val margin:String?,
    val discount_rate: String?,
    val min_amount: BigDecimal?,
    val max_amount : BigDecimal?,
    val exact_amounts: List<Int>?,
    val max_price: BigDecimal?,
    val min_price: BigDecimal?,
    val tags: List<String>?,
    val payment_window_minutes: Int?,
    val message: String?,
    val require_identification:Boolean?,
    var currency_to_usd_margin_price : BigDecimal? = null
    ) : Parcelable {
    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    override fun describeContents(): Int = 0

    /**
     * Each write here is matched by a read at the same position in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(id)
        writeString(crypto_currency)
        writeString(currency)
        writeString(country_code)
        writeSerializable(price)
        writeParcelable(advertiser,flags)
        // With two providers the sequence is 1, 2, then each provider's own fields; with null only
        // a single 0 is written.
        if (payment_providers == null) {
            writeInt(0)           // 标识为null
        } else {
            writeInt(1)           // 标识不为null
            writeInt(payment_providers.size)
            payment_providers.forEach {
                paymentProvider -> paymentProvider.writeToParcel(this, flags)
            }
        }
        writeString(advertisement_type)
        writeString(trade_type)
        writeString(status)

        writeString(margin)
        writeString(discount_rate)
        writeSerializable(min_amount)
        writeSerializable(max_amount)
        // Same marker scheme as payment_providers: for example, [10, 50] writes 1, 2, 10, 50.
        if (exact_amounts == null) {
            writeInt(0)           // 标识为null
        } else {
            writeInt(1)           // 标识不为null
            writeInt(exact_amounts.size)
            exact_amounts.forEach {
                writeInt(it)
            }
        }
        writeSerializable(max_price)
        writeSerializable(min_price)
        // No marker is needed here, because writeStringList accepts null and createStringArrayList
        // on the read side returns null for it.
        writeStringList(tags)
        if (payment_window_minutes == null) {
            writeInt(0)           // 标识为null
        } else {
            writeInt(1)           // 标识不为null
            writeInt(payment_window_minutes)
        }
        writeString(message)
        // A marker is followed by the value as an int, so true writes 1, 1, false writes 1, 0, and
        // null writes only 0.
        if (require_identification == null) {
            writeInt(0)           // 标识为null
        } else {
            writeInt(1)           // 标识不为null
            writeInt(if (require_identification) 1 else 0)
        }
        // This is the last field in the sequence, and the read at the end of createFromParcel must
        // stay in step with it.
        writeSerializable(currency_to_usd_margin_price)

    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that the Parcelable
     * contract looks up.
     */
    companion object CREATOR : Parcelable.Creator<AdvertiseDetailBean> {
        override fun createFromParcel(parcel: Parcel): AdvertiseDetailBean = with(parcel) {
            // The !! reads throw if the parcel holds null at this position, for example when the
            // write order has drifted from the read order.
            val id = readString()!!
            val crypto_currency = readString()!!
            val currency = readString()!!
            val country_code = readString()
            // The cast is to a non-null type, so price must have been written non-null.
            val price = readSerializable() as BigDecimal
            // This class's loader is passed so that the AdvertiserBean class can be resolved while
            // unparcelling.
            val advertiser = readParcelable<AdvertiserBean> (AdvertiseDetailBean::class.java.classLoader)
            // The anonymous function is invoked at once so its branch can return early. Marker 0
            // gives null; otherwise it reads the count, then that many providers through
            // OldPaymentProvider's own creator.
            val payment_providers = fun () : ArrayList <OldPaymentProvider>?{
                val flag = readInt()

                if (flag == 0) {
                    return null
                } else {
                    val payment_count = readInt()
                    val list = ArrayList<OldPaymentProvider>(payment_count)
                    repeat (payment_count) {
                        list.add(OldPaymentProvider.CREATOR.createFromParcel(this))
                    }
                    return list
                }
            }.invoke()

            val advertisement_type = readString()!!
            val trade_type = readString()!!
            val status = readString()

            val margin = readString()
            val discount_rate = readString()
            // The nullable cast lets a null written by writeSerializable come back as null.
            val min_amount = readSerializable() as BigDecimal?
            val max_amount = readSerializable() as BigDecimal?
            val exact_amounts:List<Int>? = fun() : List<Int>? {
                val flag = readInt()
                if (flag == 0) {
                    return null
                } else {
                    val size = readInt()
                    val list = ArrayList<Int>(size)
                    repeat (size) {
                        list.add(readInt())
                    }
                    return list
                }
            }.invoke()
            val max_price = readSerializable() as BigDecimal?
            val min_price = readSerializable() as BigDecimal?
            val tags = createStringArrayList()
            // Marker 0 yields null without reading a value; otherwise the next int is the window
            // in minutes.
            val payment_window_minutes = fun():Int? {
                val flag = readInt()
                if (flag == 0) {
                    return null
                } else {
                    return readInt()
                }
            }.invoke()
            val message = readString()
            // Any nonzero second int is read as true, not only the 1 that writeToParcel writes.
            val require_identification = fun(): Boolean? {
                val flag = readInt()
                if (flag == 0) {
                    return null
                } else {
                    val flag2 = readInt()
                    if (flag2 == 0) {
                        return false
                    } else {
                        return true
                    }
                }
            }.invoke()
            val currency_to_usd_margin_price = readSerializable() as BigDecimal?

            AdvertiseDetailBean(
                id = id,
                crypto_currency = crypto_currency,
                currency = currency,
                country_code = country_code,
                price = price,
                advertiser = advertiser,
                payment_providers = payment_providers,
                advertisement_type = advertisement_type,
                trade_type = trade_type,
                status = status,
                margin = margin,
                discount_rate = discount_rate,
                min_amount = min_amount,
                max_amount = max_amount,
                exact_amounts = exact_amounts,
                max_price = max_price,
                min_price = min_price,
                tags = tags,
                payment_window_minutes = payment_window_minutes,
                message = message,
                require_identification = require_identification,
                currency_to_usd_margin_price = currency_to_usd_margin_price
            )
        }

        /**
         * Returns an array of the requested length with every slot null.
         */
        override fun newArray(size: Int): Array<AdvertiseDetailBean?> {
            return arrayOfNulls(size)
        }
    }
}
