/*
 * Converts non-null text to a String for the callback; null is ignored.
 */
package com.jalnevik.coincola.view

class TextChange2(private val callback: (String) -> Unit) {
    suspend fun notifyText(text: CharSequence?) {
        text?.let { callback(text.toString()) }
    }
}
