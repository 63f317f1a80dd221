/*
 * Carries a parcelable map from string keys to nullable minimum-amount floats.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OtcConfig(
    val min_amount: Map<String, Float?>
) : Parcelable
