package com.jalnevik.coincola.bean.kyc

import android.os.Parcelable
import androidx.annotation.StringRes
import com.jalnevik.coincola.lib.utils.Utils
import kotlinx.parcelize.Parcelize

/**
 * A gender the KYC profile offers: its key for the server (see Gender) and its shown name.
 */
@Parcelize
data class GenderBean(@Gender val key: String, @StringRes val nameRes: Int) : Parcelable {
    val name: String
        get() = Utils.getContext().getString(nameRes)
}
