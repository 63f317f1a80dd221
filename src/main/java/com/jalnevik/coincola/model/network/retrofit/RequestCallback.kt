/*
 * Default bodies let an implementer override only the callbacks it needs; onSuccess alone has none
 * and must be written.
 */
package com.jalnevik.coincola.model.network.retrofit

import androidx.lifecycle.Observer
import com.jalnevik.coincola.model.network.retrofit.response.ApiEmptyResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.FinishResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import kotlinx.coroutines.CancellationException

/**
 * Observes the LiveData of one request: StartResponse, then a success, empty, failed or error
 * response, then FinishResponse, each passed to its callback. A cancelled request goes to onCancel.
 */
interface RequestCallback<T> : Observer<BaseResponse<T>> {

    /**
     * Each response in the sequence triggers exactly one callback; a type not listed here is
     * ignored.
     */
    override fun onChanged(value: BaseResponse<T>) {
        when (value) {
            is StartResponse -> onStart()
            is ApiSuccessResponse -> onSuccess(value.data)
            is ApiEmptyResponse -> onEmpty()
            is ApiFailedResponse -> onFailure(value.code, value.message, value.data)
            is ApiErrorResponse -> if (value.error is CancellationException) onCancel() else onError(value.error)
            is FinishResponse -> onFinish()
        }
    }

    fun onStart() {}

    fun onSuccess(data: T)

    fun onEmpty() {}

    /**
     * data may be null, as a failed envelope need not carry any.
     */
    fun onFailure(code: Int, message: String, data: T?) {}

    fun onError(e: Throwable) {}

    fun onCancel() {}

    fun onFinish() {}
}
