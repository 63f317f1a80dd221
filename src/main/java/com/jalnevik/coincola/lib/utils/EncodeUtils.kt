/*
 * Base64 decoding through Android's Base64, which throws IllegalArgumentException on malformed
 * input.
 */
package com.jalnevik.coincola.lib.utils

import android.util.Base64

/**
 * Text encodings.
 */
object EncodeUtils {

    @JvmStatic
    fun base64Decode(input: String): ByteArray = Base64.decode(input, Base64.NO_WRAP)
}
