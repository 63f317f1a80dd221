/*
 * Describes a named action holding a parcelable value and an optional icon given as a URL or a
 * drawable resource. Writing and reading keep one order: name, value, icon URL, then a flag int
 * and, when the flag is nonzero, the resource id.
 */
package com.jalnevik.coincola.bean.common

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes

data class ActionData<out T : Parcelable>(
    val name: String,
    val value: T,
    val iconUrl: String? = null,
    @DrawableRes val iconRes: Int? = null,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeParcelable(value, flags)
        parcel.writeString(iconUrl)
        // a leading 1 marks a present icon resource, 0 marks none
        iconRes?.run {
            parcel.writeInt(1)
            parcel.writeInt(this)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ActionData<*>> {
        override fun createFromParcel(parcel: Parcel): ActionData<*> = ActionData<Parcelable>(
            parcel.readString()!!,
            parcel.readParcelable(ActionData::class.java.classLoader)!!,
            parcel.readString(),
            when (parcel.readInt()) {
                // A zero flag means no resource id follows in the parcel.
                0 -> null
                else -> parcel.readInt()
            }
        )

        override fun newArray(size: Int): Array<out ActionData<*>?> = arrayOfNulls(size)
    }
}
