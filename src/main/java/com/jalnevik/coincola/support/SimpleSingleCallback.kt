package com.jalnevik.coincola.support

import com.jalnevik.coincola.lib.utils.logger.Logger
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * A Single's observer that only needs its value: a failure is logged.
 */
abstract class SimpleSingleCallback<T> : SingleObserver<T> {

    override fun onSubscribe(d: Disposable) {}

    override fun onError(e: Throwable) {
        Logger.e("cc-single", "single failed: %s", e.message)
    }
}
