package com.jalnevik.coincola.view

import android.text.Editable
import android.text.TextWatcher
import kotlinx.coroutines.channels.ProducerScope

/**
 * Sends the text as it is before each change; the other callbacks do nothing.
 */
class DoBeforeTextChangedWatcher(private val producer: ProducerScope<CharSequence>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        s?.let { if (!producer.isClosedForSend) producer.trySend(it.toString()) }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
