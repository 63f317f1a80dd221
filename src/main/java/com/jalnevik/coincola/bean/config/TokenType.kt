/*
 * Parcelable pairing of a key and chain name, where isDefault is false unless given.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TokenType(
    val key: String,
    val chainName: String,
    val isDefault: Boolean = false
) : Parcelable
