package com.jalnevik.coincola.lib.utils.rxjava

import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Scheduler transformers for Rx chains.
 */
object RxSchedulers {

    /**
     * Runs the Single on the io pool and delivers its result on the main thread.
     */
    @JvmStatic
    fun <T> applySingleAsync(): SingleTransformer<T, T> = SingleTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
