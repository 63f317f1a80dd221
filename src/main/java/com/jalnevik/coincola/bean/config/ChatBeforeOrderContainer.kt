/*
 * Wraps an optional sell-side and an optional buy-side ChatBeforeOrder. Each is parcelled as a 0/1
 * presence flag and, when present, that object's own fields written inline, with no class name.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcel
import android.os.Parcelable

data class ChatBeforeOrderContainer(
    val ad_sell: ChatBeforeOrder?, // 卖单
    val ad_buy: ChatBeforeOrder? // 买单
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // 写入卖单
        if (ad_sell == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            ad_sell.writeToParcel(parcel, flags)
        }
        // 写入买单
        if (ad_buy == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            ad_buy.writeToParcel(parcel, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<ChatBeforeOrderContainer> {
        override fun createFromParcel(parcel: Parcel): ChatBeforeOrderContainer {
            // Kotlin evaluates these arguments in the order written, so ad_sell is read before
            // ad_buy, matching writeToParcel. With both null, the parcel holds just 0, 0.
            return ChatBeforeOrderContainer(
                ad_sell = if (parcel.readInt() == 0) null else ChatBeforeOrder.createFromParcel(parcel),
                ad_buy = if (parcel.readInt() == 0) null else ChatBeforeOrder.createFromParcel(parcel)
            )
        }
        override fun newArray(size: Int) = arrayOfNulls<ChatBeforeOrderContainer>(size)
    }
}
