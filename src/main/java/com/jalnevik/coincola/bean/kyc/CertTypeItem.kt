/*
 * Holds a key/value certificate type that may carry one nested SubCertTypeItem, and moves it
 * through an Android Parcel. writeToParcel and the Parcel constructor must keep the same field
 * order: key, value, a presence flag, and then the nested item's own fields.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class CertTypeItem(
    val key: String,
    val value: String,
    val sub_type: SubCertTypeItem? = null
) : Parcelable {

    /**
     * Fields are read in write order, and any non-zero flag reads the nested item from the same
     * parcel. A null key or value fails at the non-null assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt().takeIf { it != 0 }?.let {
            return@let SubCertTypeItem.createFromParcel(
                parcel
            )
        }
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)
        // A 0 flag marks a missing sub type, and 1 means its fields follow directly, without a
        // class name.
        if (sub_type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            sub_type.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CertTypeItem> {
        override fun createFromParcel(parcel: Parcel): CertTypeItem {
            return CertTypeItem(parcel)
        }

        override fun newArray(size: Int): Array<CertTypeItem?> {
            return arrayOfNulls(size)
        }
    }
}
