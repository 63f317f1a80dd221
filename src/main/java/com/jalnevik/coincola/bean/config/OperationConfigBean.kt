/*
 * Carries share-link tables keyed by two levels of strings, plus a list of country strings, and
 * parcels them by hand. The outer map gets a presence int and a count. Each inner map gets only
 * its own count, followed by key/value string pairs. The country list comes after the whole map.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcel
import android.os.Parcelable

data class OperationConfigBean(
    val share_url: Map<String, Map<String, String>>?,
    val ip_hot_country: List<String>?
) : Parcelable {
    @Suppress("UNCHECKED_CAST")
    private constructor(parcel: Parcel) : this(
        parcel.readInt().takeIf { it != 0 }?.let {
            val size = parcel.readInt()
            val map = LinkedHashMap<String?, Map<String?, String?>>(size)
            repeat(size) {
                val key = parcel.readString()
                // The inner map has no presence flag, so every entry's value is read back as a
                // map, and a size of 0 gives an empty map.
                val value = parcel.readInt().let {
                    val valueItem = LinkedHashMap<String?, String?>(it)
                    repeat(it) {
                        val key = parcel.readString()
                        val value = parcel.readString()
                        valueItem[key] = value
                    }
                    valueItem
                }
                map[key] = value
            }
            map as Map<String, Map<String, String>>
        },
        parcel.createStringArrayList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        share_url?.let { mutableMap ->
            parcel.writeInt(1)
            parcel.writeInt(mutableMap.size)
            mutableMap.forEach { (key, value) ->
                parcel.writeString(key)
                parcel.writeInt(value.size)
                value.forEach { (key, value) ->
                    parcel.writeString(key)
                    parcel.writeString(value)
                }
            }
        } ?: parcel.writeInt(0)
        // This is written after share_url, so the reader's createStringArrayList finds it only
        // once the nested map has been fully consumed.
        parcel.writeStringList(ip_hot_country)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OperationConfigBean> {
        override fun createFromParcel(parcel: Parcel): OperationConfigBean {
            return OperationConfigBean(parcel)
        }

        override fun newArray(size: Int): Array<OperationConfigBean?> {
            return arrayOfNulls(size)
        }
    }
}
