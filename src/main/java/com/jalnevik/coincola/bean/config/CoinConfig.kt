/*
 * Parcels a coin's icon, its precision and its list of NetWorkConfig entries. The list is written
 * as a count followed by each element's own fields, and it is read back in the same order into a
 * list pre-sized to that count.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcel
import android.os.Parcelable

data class CoinConfig(
    val icon: String?,
    val precision: Int,
    val networks: List<NetWorkConfig> // 网络配置列表
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(icon)
        parcel.writeInt(precision)
        // 写入 networks 列表大小 + 每个元素
        parcel.writeInt(networks.size)
        networks.forEach { it.writeToParcel(parcel, flags) }
    }

    companion object CREATOR : Parcelable.Creator<CoinConfig> {
        override fun createFromParcel(parcel: Parcel): CoinConfig {
            // icon is nullable, but readString returns null when null was written, so no presence
            // flag is needed.
            val icon = parcel.readString()
            val precision = parcel.readInt()
            // 读取 networks 列表
            val networksSize = parcel.readInt()
            val networks = ArrayList<NetWorkConfig>(networksSize)
            repeat(networksSize) {
                networks.add(NetWorkConfig.createFromParcel(parcel))
            }
            return CoinConfig(icon, precision, networks)
        }
        override fun newArray(size: Int) = arrayOfNulls<CoinConfig>(size)
    }
}
