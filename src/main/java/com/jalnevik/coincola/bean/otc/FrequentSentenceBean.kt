/*
 * Holds four nullable sentences and passes them through a Parcel as four strings in a fixed order.
 */
package com.jalnevik.coincola.bean.otc

import android.os.Parcel
import android.os.Parcelable

data class FrequentSentenceBean(
    var sentence1: String?,
    var sentence2: String?,
    var sentence3: String?,
    var sentence4: String?,
) : Parcelable {
    /**
     * Reads sentence1 to sentence4 in the order writeToParcel writes them. A string written as
     * null is read back as null, so no presence flags are needed.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sentence1)
        parcel.writeString(sentence2)
        parcel.writeString(sentence3)
        parcel.writeString(sentence4)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FrequentSentenceBean> {
        override fun createFromParcel(parcel: Parcel): FrequentSentenceBean {
            return FrequentSentenceBean(parcel)
        }

        override fun newArray(size: Int): Array<FrequentSentenceBean?> {
            return arrayOfNulls(size)
        }
    }
}
