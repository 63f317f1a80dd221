package com.jalnevik.coincola.model.network.retrofit.response

/**
 * 請求錯誤
 */
data class ApiErrorResponse<T>(override val error: Throwable) : ApiResponse<T>(error = error)
