/*
 * Holds one NFT event as strings and lets Android pass it between components through a Parcel.
 * writeToParcel writes all sixteen fields in declaration order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package com.jalnevik.coincola.bean.nft

import android.os.Parcel
import android.os.Parcelable

data class NftEvent(
    val id: String,
    val nft_id: String,
    val name: String?,
    val image: String,
    val type: String,
    val from: String,
    val to: String,
    val chain: String,
    val chain_name: String?,
    val contract: String,
    val token_id: String,
    val quantity: String?,
    val status: String,
    val txid: String?,
    val txid_url: String?,
    val created: String
) : Parcelable {
    /**
     * Must read in exactly the order writeToParcel writes, or values land in the wrong properties.
     * Here !! throws NullPointerException if a null was written for a non-null field, while name,
     * chain_name, quantity, txid and txid_url keep null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(nft_id)
        parcel.writeString(name)
        parcel.writeString(image)
        parcel.writeString(type)
        parcel.writeString(from)
        parcel.writeString(to)
        parcel.writeString(chain)
        parcel.writeString(chain_name)
        parcel.writeString(contract)
        parcel.writeString(token_id)
        parcel.writeString(quantity)
        parcel.writeString(status)
        parcel.writeString(txid)
        parcel.writeString(txid_url)
        parcel.writeString(created)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android framework finds it when rebuilding NftEvent objects or arrays
     * from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<NftEvent> {
        override fun createFromParcel(parcel: Parcel): NftEvent {
            return NftEvent(parcel)
        }

        override fun newArray(size: Int): Array<NftEvent?> {
            return arrayOfNulls(size)
        }
    }
}
