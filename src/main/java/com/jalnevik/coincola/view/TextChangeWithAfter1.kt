/*
 * Hands a non-null Editable's text to the callback as a String; null is skipped.
 */
package com.jalnevik.coincola.view

import android.text.Editable

class TextChangeWithAfter1(private val callback: (String) -> Unit) {
    suspend fun notifyEditable(text: Editable?) {
        text?.let { callback(text.toString()) }
    }
}
