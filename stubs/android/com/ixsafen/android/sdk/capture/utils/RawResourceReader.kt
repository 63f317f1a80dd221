// Part of the identity-capture SDK stand-in (the SDK is not served by any registry).
package com.ixsafen.android.sdk.capture.utils

import android.content.Context
import androidx.annotation.RawRes
import javax.inject.Inject

internal class RawResourceReader @Inject constructor(private val context: Context) {
    /** The raw resource's text, read as UTF-8. */
    fun read(@RawRes id: Int): String = context.resources.openRawResource(id).bufferedReader().use { it.readText() }
}
