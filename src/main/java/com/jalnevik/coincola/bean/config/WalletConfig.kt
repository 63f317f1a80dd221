/*
 * Carries wallet settings across Android Parcels: two string lists and a map of CoinConfig by key.
 * The map is flattened as a count followed by key/value pairs. Each value is written by
 * CoinConfig's own parcel method, and the map is rebuilt in that same order.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcel
import android.os.Parcelable

data class WalletConfig(
        val exchange: List<String>,
        val otc: List<String>,
        val coins: Map<String, CoinConfig>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(exchange)
        parcel.writeStringList(otc)
        // The size goes first so the reader knows how many pairs to consume.
        parcel.writeInt(coins.size)
        coins.forEach {
            parcel.writeString(it.key)
            it.value.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WalletConfig> {
        override fun createFromParcel(parcel: Parcel): WalletConfig {
            return WalletConfig(
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList(),
                    parcel.let {
                        val size = it.readInt()
                        // LinkedHashMap keeps the pairs in the order they were written.
                        val map = LinkedHashMap<String, CoinConfig>(size)
                        repeat(size) { _ ->
                            map.put(it.readString(), CoinConfig.CREATOR.createFromParcel(it))
                        }
                        map
                    }
            )
        }

        override fun newArray(size: Int): Array<WalletConfig?> {
            return arrayOfNulls(size)
        }
    }
}
