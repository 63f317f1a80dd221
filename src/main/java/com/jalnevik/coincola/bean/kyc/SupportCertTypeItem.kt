/*
 * Groups CertTypeItem entries under an optional country code and can be passed through an Android
 * Parcel. Both directions use one layout: the country code, then the item count, then each item.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class SupportCertTypeItem(
    val country_code:String?,
    val cert_types:List<CertTypeItem>,
):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(country_code)
        // The count tells the reader where the list ends.
        parcel.writeInt(cert_types.size)
        cert_types.forEach { it.writeToParcel(parcel,flags) }
    }

    companion object CREATOR : Parcelable.Creator<SupportCertTypeItem> {
        override fun createFromParcel(parcel: Parcel): SupportCertTypeItem {
            return SupportCertTypeItem(parcel)
        }

        override fun newArray(size: Int): Array<SupportCertTypeItem?> {
            return arrayOfNulls(size)
        }
    }

    private constructor(parcel: Parcel) : this(
        country_code =  parcel.readString(),
        cert_types = mutableListOf<CertTypeItem>().apply {
            // Reads the count first, so 2 means two createFromParcel calls and 0 leaves the list
            // empty.
            repeat(parcel.readInt()) {
                add(CertTypeItem.CREATOR.createFromParcel(parcel))
            }
        },
    )
}
