package com.jalnevik.coincola.view

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class DoTextChangedFlow1(private val text: EditText) {
    /**
     * Registers a text watcher that feeds the producer until its channel is closed.
     */
    suspend operator fun invoke(producer: ProducerScope<CharSequence>) {
        // Only onTextChanged sends; the before and after callbacks stay empty, so each edit yields
        // at most one emission.
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Sends the new text unless the channel is already closed.
                s?.let {
                    // trySend never suspends inside the listener; if the channel cannot take the
                    // text, it is dropped rather than waiting.
                    if (!producer.isClosedForSend) producer.trySend(it)
                }
            }
        }
        text.addTextChangedListener(watcher)
        // Removes the watcher once the channel is closed
        producer.awaitClose { text.removeTextChangedListener(watcher) }
    }
}
