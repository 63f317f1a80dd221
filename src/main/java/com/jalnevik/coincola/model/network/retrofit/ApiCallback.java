package com.jalnevik.coincola.model.network.retrofit;

import androidx.annotation.NonNull;

import com.jalnevik.coincola.model.network.retrofit.response.Response;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

/**
 * Observes an Rx request that answers with the Response envelope: on success its data goes to
 * onResult; success false reaches onError as a ResponseException.
 */
public abstract class ApiCallback<T, R extends Response<T>> implements SingleObserver<R> {

    @Override
    public void onSubscribe(@NonNull Disposable d) {
    }

    @Override
    public final void onSuccess(@NonNull R response) {
        if (response.success) {
            onResult(response.data);
        } else {
            onError(new ResponseException(response));
        }
    }

    public abstract void onResult(T data);
}
