package com.jalnevik.coincola.support

import java.nio.CharBuffer
import java.security.MessageDigest

/**
 * What a password becomes before it is sent to the server: the SHA-256 of its UTF-8 bytes, in
 * lowercase hex. The plain password never leaves the device.
 */
object PasswordEncryptor {

    @JvmStatic
    fun encrypt(password: CharArray): String {
        val buffer = Charsets.UTF_8.encode(CharBuffer.wrap(password))
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
