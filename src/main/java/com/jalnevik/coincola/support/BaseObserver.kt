package com.jalnevik.coincola.support

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * An Observer that only handles the items: subscription, errors and completion are ignored.
 */
abstract class BaseObserver<T> : Observer<T> {

    override fun onSubscribe(d: Disposable) {}

    override fun onError(e: Throwable) {}

    override fun onComplete() {}
}
