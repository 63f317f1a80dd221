package com.jalnevik.coincola.utils

import android.util.Patterns

/**
 * Checks on what the user types: passwords, e-mail addresses, numbers and pasted addresses.
 */
object InputValidator {

    private val NUMBER = Regex("-?\\d+(\\.\\d+)?")

    /**
     * Characters a copy from a web page or chat tends to carry along: zero-width spaces and
     * joiners, the word joiner and the byte-order mark.
     */
    private val INVISIBLE = Regex("[\\u200B-\\u200D\\u2060\\uFEFF]")

    /**
     * A password must be 6 to 20 printable ASCII characters without spaces, with at least one
     * letter and one digit.
     */
    @JvmStatic
    fun isInvalidPassword(password: String): Boolean =
        password.length !in 6..20 ||
            password.any { it !in '!'..'~' } ||
            password.none { it in 'a'..'z' || it in 'A'..'Z' } ||
            password.none { it in '0'..'9' }

    @JvmStatic
    fun isEmailValid(email: String?): Boolean =
        !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * A plain decimal number such as "0.0125" or "-3"; "--" and "" are not.
     */
    @JvmStatic
    fun isNumeric(text: String?): Boolean = text != null && NUMBER.matches(text)

    /**
     * The address without whitespace and invisible characters, wherever they are.
     */
    @JvmStatic
    fun sanitizeAddress(address: String): String =
        INVISIBLE.replace(address, "").filterNot { it.isWhitespace() }
}
