package com.jalnevik.coincola.support

/**
 * Market values for display: a missing value shows "--", as the market rows do for a missing
 * ticker.
 */
object TextFormatter {

    fun format(value: String?): CharSequence = if (value.isNullOrEmpty()) "--" else value
}
