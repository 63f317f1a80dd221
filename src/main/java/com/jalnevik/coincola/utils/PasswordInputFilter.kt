package com.jalnevik.coincola.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps spaces and characters outside printable ASCII out of a password field.
 */
class PasswordInputFilter : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val kept = StringBuilder()
        for (i in start until end) {
            val c = source[i]
            if (c in '!'..'~') kept.append(c)
        }
        return if (kept.length == end - start) null else kept
    }
}
