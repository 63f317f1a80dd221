/*
 * Groups balance items by key in an otc map and an exchange map, and parcels both by hand.
 * writeToParcel emits each map as a count followed by key and item pairs. The creator reads them
 * back in exactly that order and hands each item to AccountDetailsItem.CREATOR.
 */
package com.jalnevik.coincola.bean.wallet

import android.os.Parcel
import android.os.Parcelable

data class AccountDetails(
    val otc: Map<String, AccountDetailsItem>,

    val exchange: Map<String, AccountDetailsItem>
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            // The count must come first so the reader knows how many pairs to consume. For
            // example, two otc entries write 2, key, item, key, item, and only then the exchange
            // count.
            writeInt(otc.size)
            otc.forEach { (k, v) ->
                writeString(k)
                v.writeToParcel(this, flags)
            }
            writeInt(exchange.size)
            exchange.forEach { (k, v) ->
                writeString(k)
                v.writeToParcel(this, flags)
            }

        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AccountDetails> = object : Parcelable.Creator<AccountDetails> {
            override fun createFromParcel(source: Parcel): AccountDetails {
                val otcSize = source.readInt()
                // A LinkedHashMap sized to the count keeps the keys in their written order when
                // the map is rebuilt.
                val otc = LinkedHashMap<String, AccountDetailsItem>(otcSize).apply {
                    for (i in 0 until otcSize) {
                        put(source.readString()!!, AccountDetailsItem.CREATOR.createFromParcel(source))
                    }
                }

                val exchangeSize = source.readInt()
                val exchange = LinkedHashMap<String, AccountDetailsItem>(exchangeSize).apply {
                    for (i in 0 until exchangeSize) {
                        put(source.readString()!!, AccountDetailsItem.CREATOR.createFromParcel(source))
                    }
                }

                return AccountDetails(
                    otc = otc,
                    exchange = exchange
                )
            }

            override fun newArray(size: Int): Array<AccountDetails?> {
                return arrayOfNulls(size)
            }
        }
    }
}
