/*
 * Wraps one Int, String, Boolean, Float or Long in a sealed Parcelable type so any of the five can
 * pass through a Parcel under one type. Each variant writes just its field, and its CREATOR reads
 * it back the same way; no type tag is written, so the data must be read by the CREATOR of the
 * variant that wrote it.
 */
package com.jalnevik.coincola.bean.common

import android.os.Parcel
import android.os.Parcelable

/**
 * Sealed, so a when over these variants needs no else branch.
 */
sealed class ParcelableValue : Parcelable {
    data class IntValue(val value: Int) : ParcelableValue() {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(value)
        }

        override fun describeContents(): Int = 0

        /**
         * A companion named CREATOR becomes a static CREATOR field, which is where Android looks
         * for the Parcelable creator; the other variants repeat this.
         */
        companion object CREATOR : Parcelable.Creator<IntValue> {
            override fun createFromParcel(parcel: Parcel): IntValue {
                return IntValue(parcel.readInt())
            }

            override fun newArray(size: Int): Array<IntValue?> {
                // Returns an all-null array of the given size for the framework to fill.
                return arrayOfNulls(size)
            }
        }

    }

    data class StringValue(val value: String) : ParcelableValue() {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(value)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<StringValue> {
            override fun createFromParcel(parcel: Parcel): StringValue {
                // The !! throws if null is read here; writeToParcel never writes null, since value
                // is non-null.
                return StringValue(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<StringValue?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class BooleanValue(val value: Boolean) : ParcelableValue() {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Stored as an int: true as 1, false as 0.
            parcel.writeInt(if (value) 1 else 0)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<BooleanValue> {
            override fun createFromParcel(parcel: Parcel): BooleanValue {
                // Any nonzero int reads as true, so the written 1 round-trips to true.
                return BooleanValue(parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<BooleanValue?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class FloatValue(val value: Float) : ParcelableValue() {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeFloat(value)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<FloatValue> {
            override fun createFromParcel(parcel: Parcel): FloatValue {
                return FloatValue(parcel.readFloat())
            }

            override fun newArray(size: Int): Array<FloatValue?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class LongValue(val value: Long) : ParcelableValue() {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(value)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<LongValue> {
            override fun createFromParcel(parcel: Parcel): LongValue {
                return LongValue(parcel.readLong())
            }

            override fun newArray(size: Int): Array<LongValue?> {
                return arrayOfNulls(size)
            }
        }
    }
}
