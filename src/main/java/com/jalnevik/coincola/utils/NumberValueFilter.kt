package com.jalnevik.coincola.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets a field hold only a number: an optional leading minus when allowNegative, digits, and
 * when allowDecimal one point followed by at most the scale's digits. An edit that would break
 * this is dropped; deleting is always allowed.
 */
class NumberValueFilter @JvmOverloads constructor(
    private val allowNegative: Boolean = false,
    private val allowDecimal: Boolean = true
) : InputFilter {

    private var decimalScale = Int.MAX_VALUE

    /**
     * The most digits after the point; unlimited until set.
     */
    fun setScale(scale: Int): NumberValueFilter {
        decimalScale = scale
        return this
    }

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        if (start == end) return null
        val result = StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString())
        return if (isNumber(result)) null else ""
    }

    private fun isNumber(text: CharSequence): Boolean {
        var i = 0
        if (allowNegative && text.isNotEmpty() && text[0] == '-') i++
        while (i < text.length && text[i].isAsciiDigit()) i++
        if (i == text.length) return true
        if (!allowDecimal || text[i] != '.') return false
        val decimals = text.length - i - 1
        return decimals <= decimalScale && (i + 1 until text.length).all { text[it].isAsciiDigit() }
    }

    private fun Char.isAsciiDigit() = this in '0'..'9'
}
