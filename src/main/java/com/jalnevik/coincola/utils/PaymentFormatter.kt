package com.jalnevik.coincola.utils

import java.util.Locale

/**
 * Shows a payment provider's code as a name: "AMAZON_GIFT_CARD" as "Amazon Gift Card".
 */
class PaymentFormatter private constructor() {

    fun format(code: String?): String =
        code.orEmpty().split('_', ' ').filter { it.isNotEmpty() }.joinToString(" ") { word ->
            word.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) }
        }

    companion object {
        private val instance = PaymentFormatter()

        @JvmStatic
        fun getInstance(): PaymentFormatter = instance
    }
}
