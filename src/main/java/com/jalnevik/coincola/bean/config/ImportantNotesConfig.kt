/*
 * Holds a map from string keys to optional string lists and copies it into an Android Parcel and
 * back. writeToParcel writes a presence int, then the entry count, then each key followed by its
 * list. The private Parcel constructor reads that same sequence in the same order, so the two must
 * always be changed together.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcel
import android.os.Parcelable

data class ImportantNotesConfig(
    val notes: Map<String, List<String>?>?
) : Parcelable {
    @Suppress("UNCHECKED_CAST")
    private constructor(parcel: Parcel) : this(
        parcel.readInt().takeIf { it != 0 }?.let {
            val size = parcel.readInt()
            // A LinkedHashMap keeps entries in the order they were written, so a round trip
            // through the parcel preserves key order.
            val map = LinkedHashMap<String?, List<String>?>(size)
            repeat(size) {
                val key = parcel.readString()
                val value = parcel.createStringArrayList()
                map[key] = value
            }
            map as Map<String, List<String>?>
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        notes?.let { map ->
            parcel.writeInt(1)
            parcel.writeInt(map.size)
            map.forEach { (key, value) ->
                parcel.writeString(key)
                parcel.writeStringList(value)
            }
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImportantNotesConfig> {
        override fun createFromParcel(parcel: Parcel): ImportantNotesConfig {
            return ImportantNotesConfig(parcel)
        }

        override fun newArray(size: Int): Array<ImportantNotesConfig?> {
            return arrayOfNulls(size)
        }
    }
}
