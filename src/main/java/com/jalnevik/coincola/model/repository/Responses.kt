package com.jalnevik.coincola.model.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.response.ApiEmptyResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.FinishResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * The data of a successful envelope; a failed one throws ApiResponseException, a missing one
 * IOException.
 */
internal fun <T> ApiResponse<T>?.unwrap(): T? {
    val response = this ?: throw IOException("No response")
    if (!response.success) throw ApiResponseException(response)
    return response.data
}

/**
 * As unwrap, for data a successful envelope must carry.
 */
internal fun <T : Any> ApiResponse<out T?>?.require(): T = unwrap() ?: throw ApiResponseException(this!!)

private val requests = MainScope()

/**
 * Runs one request and posts its course to the returned LiveData, one value at a time on the main
 * thread: StartResponse; then ApiSuccessResponse with the data, ApiEmptyResponse for a success
 * without data, ApiFailedResponse for a failed envelope or ApiErrorResponse for what was thrown;
 * then FinishResponse. The request starts after the caller has had the chance to observe.
 */
internal fun <T> requestLiveData(block: suspend () -> ApiResponse<T>?): LiveData<BaseResponse<T>> {
    val liveData = MutableLiveData<BaseResponse<T>>()
    requests.launch {
        liveData.value = StartResponse()
        liveData.value = try {
            val response = withContext(Dispatchers.IO) { block() } ?: throw IOException("No response")
            val data = response.data
            when {
                !response.success -> ApiFailedResponse(response.code ?: -1, response.message ?: "", data)
                data == null -> ApiEmptyResponse()
                else -> ApiSuccessResponse(data)
            }
        } catch (e: Exception) {
            ApiErrorResponse(e)
        }
        liveData.value = FinishResponse()
    }
    return liveData
}
