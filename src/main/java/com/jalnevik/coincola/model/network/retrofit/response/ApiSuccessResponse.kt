package com.jalnevik.coincola.model.network.retrofit.response

/**
 * API response 成功時的回傳值，含值
 */
data class ApiSuccessResponse<T>(override val data: T) : ApiResponse<T>(data = data, success = true)
