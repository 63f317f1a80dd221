/*
 * Reports the cause only by printing its stack trace to standard error; the collector receives no
 * value.
 */
package com.jalnevik.coincola.view

import android.text.Editable
import kotlinx.coroutines.flow.FlowCollector

class TextChangeWithAfterError4 {
    suspend operator fun invoke(collector: FlowCollector<Editable>, cause: Throwable) {
        cause.printStackTrace()
    }
}
