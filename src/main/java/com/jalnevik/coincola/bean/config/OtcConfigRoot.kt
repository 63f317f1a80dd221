/*
 * Groups two optional OtcConfig sections, GENERAL and GIFT_CARD, for parceling.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OtcConfigRoot(
    val GENERAL: OtcConfig?,
    val GIFT_CARD: OtcConfig?
) : Parcelable
