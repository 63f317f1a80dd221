/*
 * Wraps a map of string keys to nullable ImportantNotesConfig values and parcels it in a layout
 * like that class's. The layout is a presence int and an entry count, then for each entry the key,
 * a 0/1 flag, and the nested config's own bytes when the flag is 1.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcel
import android.os.Parcelable

data class ImportantNotesConfigRoot(
    val important_notes: Map<String, ImportantNotesConfig?>?
) : Parcelable {
    @Suppress("UNCHECKED_CAST")
    private constructor(parcel: Parcel) : this(
        parcel.readInt().takeIf { it != 0 }?.let {
            val size = parcel.readInt()
            val map = LinkedHashMap<String?, ImportantNotesConfig?>(size)
            repeat(size) {
                val key = parcel.readString()
                // Delegating to ImportantNotesConfig.createFromParcel reads exactly the bytes its
                // writeToParcel produced, which keeps the later entries aligned.
                val value = if (parcel.readInt() == 0) null else ImportantNotesConfig.createFromParcel(parcel)
                map[key] = value
            }
            map as Map<String, ImportantNotesConfig?>
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        important_notes?.let { map ->
            parcel.writeInt(1)
            parcel.writeInt(map.size)
            map.forEach { (key, value) ->
                parcel.writeString(key)
                value?.let {
                    // The flag lets a null value take up a single int instead of nested data, and
                    // it matches the reader's check for 0.
                    parcel.writeInt(1)
                    it.writeToParcel(parcel, flags)
                } ?: parcel.writeInt(0)
            }
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImportantNotesConfigRoot> {
        override fun createFromParcel(parcel: Parcel): ImportantNotesConfigRoot {
            return ImportantNotesConfigRoot(parcel)
        }

        override fun newArray(size: Int): Array<ImportantNotesConfigRoot?> {
            return arrayOfNulls(size)
        }
    }
}
