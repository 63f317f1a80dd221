/*
 * Base RxJava SingleObserver whose onSubscribe ignores the Disposable, leaving onSuccess and
 * onError to subclasses.
 */
package com.jalnevik.coincola.model.network.retrofit.response;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

public abstract class ZendeskApiSingleObserver<T> implements SingleObserver<T> {
	@Override
	public void onSubscribe(Disposable d) {
	}
}
