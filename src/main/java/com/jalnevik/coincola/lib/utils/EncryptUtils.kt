package com.jalnevik.coincola.lib.utils

import java.security.MessageDigest

/**
 * Digests.
 */
object EncryptUtils {

    /**
     * SHA-256 of the UTF-8 text, lowercase hex.
     */
    @JvmStatic
    fun encryptSha256ToString(data: String): String =
        MessageDigest.getInstance("SHA-256").digest(data.toByteArray()).joinToString("") { "%02x".format(it) }
}
