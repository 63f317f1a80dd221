/*
 * Singleton NfcScreen that builds an NfcCanMaxAttemptsFragment and implements Parcelable by hand,
 * so it can be parcelled and restored.
 */
package com.ixsafen.android.sdk.capture.ui.nfc

import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment

internal object NfcCanMaxAttemptsReachedScreen : NfcScreen, Parcelable {
    override fun createFragment(): Fragment = NfcCanMaxAttemptsFragment.createInstance()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes an int that createFromParcel reads back and discards, and these two steps must
        // stay paired to keep the parcel aligned.
        dest.writeInt(1)
    }

    @JvmField
    val CREATOR: Parcelable.Creator<NfcCanMaxAttemptsReachedScreen> = object : Parcelable.Creator<NfcCanMaxAttemptsReachedScreen> {
        override fun createFromParcel(source: Parcel): NfcCanMaxAttemptsReachedScreen {
            source.readInt()
            // Returns the object itself, so unparcelling never makes a new instance.
            return NfcCanMaxAttemptsReachedScreen
        }

        override fun newArray(size: Int): Array<NfcCanMaxAttemptsReachedScreen?> {
            return arrayOfNulls(size)
        }
    }
}
