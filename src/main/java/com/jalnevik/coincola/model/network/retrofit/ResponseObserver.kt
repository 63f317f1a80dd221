package com.jalnevik.coincola.model.network.retrofit

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects a request's responses while owner is at least in state: onStart runs on StartResponse,
 * the doOnSuccess action gets the data, the doOnError action the error (an ApiResponseException
 * for a failed envelope).
 */
fun <T> Flow<BaseResponse<T>>.observeOnLifecycle(
    owner: LifecycleOwner,
    state: Lifecycle.State,
    onStart: () -> Unit
): ResponseObserver<T> {
    val observer = ResponseObserver<T>()
    owner.lifecycleScope.launch {
        owner.repeatOnLifecycle(state) {
            collect {
                when (it) {
                    is StartResponse -> onStart()
                    is ApiSuccessResponse -> observer.success(it.data)
                    is ApiFailedResponse -> observer.error(ApiResponseException(it))
                    is ApiErrorResponse -> observer.error(it.error)
                }
            }
        }
    }
    return observer
}

/**
 * The actions observeOnLifecycle runs for a request's outcome.
 */
class ResponseObserver<T> {

    internal var success: (T) -> Unit = {}
    internal var error: (Throwable) -> Unit = {}

    fun doOnSuccess(action: (T) -> Unit) = apply { success = action }

    fun doOnError(action: (Throwable) -> Unit) = apply { error = action }
}
