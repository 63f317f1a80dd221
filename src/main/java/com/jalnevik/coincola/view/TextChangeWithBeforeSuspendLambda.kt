/*
 * Adapts a String callback to a suspend call that takes a nullable CharSequence.
 */
package com.jalnevik.coincola.view

class TextChangeWithBeforeSuspendLambda(private val onTextChange: (String) -> Unit) {

    suspend operator fun invoke(sequence: CharSequence?) {
        deliverText(sequence)
    }

    private fun deliverText(text: CharSequence?) {
        // Null input is dropped, so the callback never sees it.
        if (text != null) {
            onTextChange(text.toString())
        }
    }
}
