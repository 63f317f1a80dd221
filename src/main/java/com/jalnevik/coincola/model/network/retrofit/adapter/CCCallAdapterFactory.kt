package com.jalnevik.coincola.model.network.retrofit.adapter

import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.SkipCallbackExecutor

/**
 * Makes every non-2xx answer to an Rx or suspend method a CCHttpException, which carries the
 * server's message. A method declared to return a plain Call keeps Retrofit's Response, so its
 * caller still reads the status itself.
 */
class CCCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Retrofit marks the Call of a suspend method with SkipCallbackExecutor; a declared Call has no mark.
        if (getRawType(returnType) == Call::class.java && annotations.none { it is SkipCallbackExecutor }) return null
        @Suppress("UNCHECKED_CAST")
        val delegate = retrofit.nextCallAdapter(this, returnType, annotations) as CallAdapter<Any?, Any>
        return object : CallAdapter<Any?, Any> {
            override fun responseType(): Type = delegate.responseType()

            override fun adapt(call: Call<Any?>): Any = delegate.adapt(CCCall(call))
        }
    }

    private class CCCall<T>(private val delegate: Call<T>) : Call<T> by delegate {

        override fun execute(): Response<T> =
            delegate.execute().also { if (!it.isSuccessful) throw CCHttpException(it) }

        override fun enqueue(callback: Callback<T>) = delegate.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    callback.onResponse(this@CCCall, response)
                } else {
                    callback.onFailure(this@CCCall, CCHttpException(response))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) = callback.onFailure(this@CCCall, t)
        })

        override fun clone(): Call<T> = CCCall(delegate.clone())
    }
}
