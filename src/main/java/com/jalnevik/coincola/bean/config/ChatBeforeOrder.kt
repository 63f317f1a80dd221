/*
 * Flattens two nullable maps, each from a string key to a list of strings, into a Parcel and
 * rebuilds them from it. writeToParcel and createFromParcel must keep the same field order. Each
 * map is written as a 0/1 presence flag and, when the map is present, its entry count followed by
 * each key and its list. A null map and an empty map stay distinct: null writes just 0, while
 * empty writes 1 and then 0.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcel
import android.os.Parcelable

data class ChatBeforeOrder(
    val advertiser: Map<String, List<String>>?,
    val customer: Map<String, List<String>>?
) : Parcelable {
    override fun describeContents() = 0
    /**
     * Advertiser is written first and customer second, and createFromParcel reads them in that
     * same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // 写入 advertiser
        if (advertiser == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(advertiser.size)
            advertiser.forEach { (k, v) ->
                parcel.writeString(k)
                parcel.writeStringList(v)
            }
        }
        // 写入 customer
        if (customer == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(customer.size)
            customer.forEach { (k, v) ->
                parcel.writeString(k)
                parcel.writeStringList(v)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<ChatBeforeOrder> {
        override fun createFromParcel(parcel: Parcel): ChatBeforeOrder {
            // 读取 advertiser
            val advertiser = if (parcel.readInt() == 0) null else {
                val size = parcel.readInt()
                // LinkedHashMap keeps entries in the order they were written, so the rebuilt map
                // iterates in the sender's order.
                val map = LinkedHashMap<String, List<String>>(size)
                repeat(size) {
                    val key = parcel.readString()!!
                    val value = parcel.createStringArrayList()!!
                    map[key] = value
                }
                map
            }
            // 读取 customer
            val customer = if (parcel.readInt() == 0) null else {
                val size = parcel.readInt()
                val map = LinkedHashMap<String, List<String>>(size)
                repeat(size) {
                    val key = parcel.readString()!!
                    val value = parcel.createStringArrayList()!!
                    map[key] = value
                }
                map
            }
            return ChatBeforeOrder(advertiser, customer)
        }
        override fun newArray(size: Int) = arrayOfNulls<ChatBeforeOrder>(size)
    }
}
