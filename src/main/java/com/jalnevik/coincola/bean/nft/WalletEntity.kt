/*
 * Describes a wallet app by package name, drawable and string resource IDs, and a Uri, and makes
 * it Parcelable. The resource IDs travel as plain ints, so they only resolve against the same app
 * build that wrote them.
 */
package com.jalnevik.coincola.bean.nft

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class WalletEntity(
    val packageName: String,
    /**
     * The icon of the wallet app.
     */
    @DrawableRes
    val icon: Int,
    /**
     * The display name of the wallet app.
     */
    @StringRes
    val name: Int,
    /**
     * The intent data of the wallet.
     */
    val intentData: Uri,
):Parcelable{
    /**
     * Reads package name, icon, name and then the Uri, matching writeToParcel's order. The !!
     * makes a null package name or Uri fail with NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable<Uri>(WalletEntity::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeInt(icon)
        parcel.writeInt(name)
        parcel.writeParcelable(intentData, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WalletEntity> {
        override fun createFromParcel(parcel: Parcel): WalletEntity {
            return WalletEntity(parcel)
        }

        override fun newArray(size: Int): Array<WalletEntity?> {
            return arrayOfNulls(size)
        }
    }
}
