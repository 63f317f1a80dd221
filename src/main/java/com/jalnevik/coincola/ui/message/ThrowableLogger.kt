/*
 * A function object that passes any throwable, even null, to the error reporter.
 */
package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.sdk.ErrorReporter

internal object ThrowableLogger : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
            ErrorReporter.report(throwable)
    }
}
