/*
 * Tag identified by a string key, with an optional display name or string resource id, that can be
 * sent through a Parcel; equality rests on the key alone.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes

data class GiftCardTagBean(
    var key: String,
    var name: String? = null,
    @StringRes var nameResId: Int? = null
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(name)
        // A present id is written as a flag 1 followed by the id (id 5 gives 1, 5); a missing id
        // is written as a single 0, which createFromParcel reads first.
        dest.writeInt(nameResId?.let { dest.writeInt(1);it} ?: 0)
    }

    /**
     * Tags with the same key are equal even when name or nameResId differ, and hashCode uses only
     * the key to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is GiftCardTagBean && other.key == this.key
    }

    override fun hashCode(): Int {
        return key.hashCode() * 31
    }

    companion object CREATOR : Parcelable.Creator<GiftCardTagBean> {
        /**
         * Fields are read in write order; a null key makes the !! throw.
         */
        override fun createFromParcel(parcel: Parcel): GiftCardTagBean {
            return GiftCardTagBean(
                key = parcel.readString()!!,
                name = parcel.readString(),
                nameResId = if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<GiftCardTagBean?> {
            return arrayOfNulls(size)
        }
    }
}
