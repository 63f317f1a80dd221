/*
 * Parcels a three-level map: outer string key, then inner string key, then a
 * ChatBeforeOrderContainer. Each nullable level is preceded by a 0/1 presence flag. Present maps
 * are written as an entry count followed by their entries, and containers are written inline
 * through their own writeToParcel. createFromParcel walks the same structure in the same order and
 * rebuilds each level as a LinkedHashMap, so iteration order survives the round trip.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcel
import android.os.Parcelable

data class ChatConfigRoot(
    val chat_before_order: Map<String, Map<String, ChatBeforeOrderContainer?>?>? // 外层键 -> 内层键 -> 聊天配置
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // 1. 写入 chat_before_order（大Map）
        if (chat_before_order == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(chat_before_order.size)
            // Example: {"a": null} writes 1, 1, "a", 0, and {"a": {"b": null}} writes 1, 1, "a",
            // 1, 1, "b", 0.
            chat_before_order.forEach { (symbolKey, symbolValue) ->
                // 写入外层键
                parcel.writeString(symbolKey)
                // 写入中层 Map（symbolValue）
                if (symbolValue == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    parcel.writeInt(symbolValue.size)
                    symbolValue.forEach { (tradeSideKey, container) ->
                        // 写入内层键
                        parcel.writeString(tradeSideKey)
                        // 写入 ChatBeforeOrderContainer（可空）
                        if (container == null) {
                            parcel.writeInt(0)
                        } else {
                            parcel.writeInt(1)
                            container.writeToParcel(parcel, flags)
                        }
                    }
                }
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<ChatConfigRoot> {
        override fun createFromParcel(parcel: Parcel): ChatConfigRoot {
            // 1. 读取 chat_before_order（大Map）
            val chatBeforeOrder = if (parcel.readInt() == 0) null else {
                val size = parcel.readInt()
                val outerMap = LinkedHashMap<String, Map<String, ChatBeforeOrderContainer?>?>(size)
                repeat(size) {
                    // 读取外层键
                    val symbolKey = parcel.readString()!!
                    // 读取中层 Map
                    val symbolValue = if (parcel.readInt() == 0) null else {
                        val middleSize = parcel.readInt()
                        val middleMap = LinkedHashMap<String, ChatBeforeOrderContainer?>(middleSize)
                        repeat(middleSize) {
                            // 读取内层键
                            val tradeSideKey = parcel.readString()!!
                            // 读取 ChatBeforeOrderContainer
                            val container = if (parcel.readInt() == 0) null else {
                                ChatBeforeOrderContainer.createFromParcel(parcel)
                            }
                            middleMap[tradeSideKey] = container
                        }
                        middleMap
                    }
                    outerMap[symbolKey] = symbolValue
                }
                outerMap
            }
            return ChatConfigRoot(chatBeforeOrder)
        }
        override fun newArray(size: Int) = arrayOfNulls<ChatConfigRoot>(size)
    }
}
