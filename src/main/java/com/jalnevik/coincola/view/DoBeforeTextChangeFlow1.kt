package com.jalnevik.coincola.view

import android.widget.EditText
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class DoBeforeTextChangeFlow1(private val text: EditText) {
    /**
     * Registers a text watcher that feeds the producer until its channel is closed.
     */
    suspend operator fun invoke(producer: ProducerScope<CharSequence>) {
        // The watcher is registered before awaitClose suspends, so edits made while the channel is
        // open are not missed.
        val watcher = DoBeforeTextChangedWatcher(producer)
        text.addTextChangedListener(watcher)
        // Removes the watcher once the channel is closed
        producer.awaitClose { text.removeTextChangedListener(watcher) }
    }
}
